/*
 * Imitates the library's month calendar as a plain ViewGroup holding one fixed grid of reused day
 * cells, which bindAll fills for the current month and onMeasure and onLayout place seven to a
 * row.
 */
package com.kizitonwose.calendar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kizitonwose.calendar.core.CalendarDay;
import com.kizitonwose.calendar.core.CalendarMonth;
import com.kizitonwose.calendar.core.DayPosition;
import com.kizitonwose.calendar.core.OutDateStyle;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the Kizitonwose calendar library (not served here; the real view is a
 * RecyclerView). Shows one month of the range given to setup at a time, as rows of seven day
 * cells starting at the given first day of week. Each cell is inflated once from
 * dayViewResource, gets its container from the day binder, and is rebound when the month changes
 * or a notify method is called. Orientation and paging are kept but change nothing, since months
 * are switched with scrollToMonth and smoothScrollToMonth rather than by swiping.
 */
public class CalendarView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private static final int CELLS = 6 * 7;

    private int dayViewResource;
    private DaySize daySize = DaySize.SeventhWidth;
    private OutDateStyle outDateStyle = OutDateStyle.EndOfRow;
    private boolean scrollPaged;
    private int orientation = VERTICAL;
    private MonthDayBinder<?> dayBinder;
    private Function1<? super CalendarMonth, Unit> monthScrollListener;
    private YearMonth startMonth;
    private YearMonth endMonth;
    private DayOfWeek firstDayOfWeek;
    private YearMonth month;
    private ViewContainer[] containers;
    private final CalendarDay[] days = new CalendarDay[CELLS];
    private int rows;

    public CalendarView(Context context) {
        super(context);
    }

    public void setDayViewResource(int dayViewResource) {
        if (this.dayViewResource == dayViewResource) return;
        this.dayViewResource = dayViewResource;
        dropCells();
        bindAll();
    }

    public void setDaySize(DaySize daySize) {
        this.daySize = daySize;
        requestLayout();
    }

    public void setOutDateStyle(OutDateStyle outDateStyle) {
        this.outDateStyle = outDateStyle;
        bindAll();
    }

    public void setScrollPaged(boolean scrollPaged) {
        this.scrollPaged = scrollPaged;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDayBinder(MonthDayBinder<?> dayBinder) {
        this.dayBinder = dayBinder;
        dropCells();
        bindAll();
    }

    public void setMonthScrollListener(Function1<? super CalendarMonth, Unit> listener) {
        this.monthScrollListener = listener;
    }

    /** Shows startMonth. The month scroll listener is called only for later month changes. */
    public void setup(YearMonth startMonth, YearMonth endMonth, DayOfWeek firstDayOfWeek) {
        if (endMonth.isBefore(startMonth)) {
            throw new IllegalArgumentException("endMonth " + endMonth + " is before startMonth " + startMonth);
        }
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.firstDayOfWeek = firstDayOfWeek;
        month = startMonth;
        bindAll();
    }

    /** Months outside the range given to setup are ignored. */
    public void scrollToMonth(YearMonth target) {
        if (startMonth == null || target.isBefore(startMonth) || target.isAfter(endMonth)
                || target.equals(month)) return;
        month = target;
        bindAll();
        if (monthScrollListener != null) monthScrollListener.invoke(new CalendarMonth(month));
    }

    /**
     * This jumps at once, exactly like scrollToMonth, with no animation, unlike the library, where
     * this call scrolls smoothly to the month.
     */
    public void smoothScrollToMonth(YearMonth target) {
        scrollToMonth(target);
    }

    public void notifyCalendarChanged() {
        bindAll();
    }

    /** Rebinds the cell showing date at position, if the visible month has one. */
    public void notifyDateChanged(LocalDate date, DayPosition position) {
        if (containers == null) return;
        for (int index = 0; index < CELLS; index++) {
            CalendarDay day = days[index];
            if (day != null && day.getPosition() == position && day.getDate().equals(date)) {
                bind(index);
            }
        }
    }

    private void dropCells() {
        if (containers == null) return;
        removeAllViews();
        containers = null;
    }

    private void bindAll() {
        if (month == null || dayBinder == null || dayViewResource == 0) return;
        if (containers == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            containers = new ViewContainer[CELLS];
            for (int index = 0; index < CELLS; index++) {
                View cell = inflater.inflate(dayViewResource, this, false);
                addView(cell);
                containers[index] = dayBinder.create(cell);
            }
        }
        LocalDate first = month.atDay(1);
        int leading = (first.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        LocalDate gridStart = first.minusDays(leading);
        rows = outDateStyle == OutDateStyle.EndOfGrid
                ? 6 : (leading + month.lengthOfMonth() + 6) / 7;
        for (int index = 0; index < CELLS; index++) {
            View cell = containers[index].getView();
            if (index >= rows * 7) {
                days[index] = null;
                cell.setVisibility(View.GONE);
                continue;
            }
            LocalDate date = gridStart.plusDays(index);
            DayPosition position = date.isBefore(first) ? DayPosition.InDate
                    : YearMonth.from(date).equals(month) ? DayPosition.MonthDate : DayPosition.OutDate;
            days[index] = new CalendarDay(date, position);
            cell.setVisibility(View.VISIBLE);
            bind(index);
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void bind(int index) {
        ((MonthDayBinder<ViewContainer>) dayBinder).bind(containers[index], days[index]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(7 * 48 * getResources().getDisplayMetrics().density)
                + getPaddingLeft() + getPaddingRight()
                : MeasureSpec.getSize(widthMeasureSpec);
        int content = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // DaySize.SeventhWidth: square cells a seventh of the width.
        int cell = content / 7;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            int column = index % 7;
            int cellWidth = (column + 1) * content / 7 - column * content / 7;
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        int height = rows * cell + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int content = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
        int cell = content / 7;
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            int column = rtl ? 6 - index % 7 : index % 7;
            int x = getPaddingLeft() + column * content / 7;
            int y = getPaddingTop() + index / 7 * cell;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
