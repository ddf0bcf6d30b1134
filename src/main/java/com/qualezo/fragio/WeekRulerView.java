/*
 * Draws a column of week rows, each a strip of up to seven small cells tinted by a per-day count,
 * and turns touches on it into dates for a Listener. Row positions come from rowSpacing and rowY,
 * which weekAt reuses to map a touch back to the nearest row, while dayAt maps x onto a weekday
 * column with the same cell geometry onDraw uses. A touch sends uncommitted dates as it moves and
 * one committed date on release, locking to a sideways day-picking or vertical week-picking drag
 * once it passes 12dp. setRows and setSelectedDate replace the drawn state and redraw.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;
import java.util.List;

/// Custom vertical week ruler.
public final class WeekRulerView extends View {

    /**
     * Receives each picked date with the y of its row; committed is true only for the date sent on
     * finger release.
     */
    public interface Listener {
        void onDate(LocalDate date, float labelY, boolean committed);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent;
    private final float density;

    private List<WeekRulerLogic.Row> rows;
    private LocalDate birthday;
    private LocalDate selectedDate;
    private Listener listener;

    private boolean interacting;
    private boolean dragging;
    private boolean horizontal;
    private float downX;
    private float downY;
    /**
     * Week row under the first touch, kept so a sideways drag stays on that row.
     */
    private int downWeek;
    /**
     * Last date passed through emit, used to drop repeated uncommitted calls for the same date;
     * cleared on each new touch.
     */
    private LocalDate lastEmitted;

    public WeekRulerView(Context context, List<WeekRulerLogic.Row> rows, LocalDate birthday, int accent) {
        super(context);
        this.rows = rows;
        this.birthday = birthday;
        this.accent = accent;
        density = getResources().getDisplayMetrics().density;
        setContentDescription(getContext().getString(R.string.weekly_ruler));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public boolean isInteracting() { return interacting; }

    public void setSelectedDate(LocalDate date) {
        selectedDate = date;
        invalidate();
    }

    public void setRows(List<WeekRulerLogic.Row> rows, LocalDate birthday) {
        this.rows = rows;
        this.birthday = birthday;
        invalidate();
    }

    private float rowSpacing() {
        if (rows.isEmpty()) return 0f;
        // One slot per gap between rows plus 2.2 spare slots; rowY pushes each month down by 0.2
        // of a spacing, so a row in month 12 sits 2.2 spacings lower, which the spare slots leave
        // room for. Example: 5 rows in 132px at density 1 gives 124 / 6.2 = 20px.
        float slots = Math.max(1, rows.size() - 1) + 2.2f;
        float topInset = dp(4f);
        float bottomInset = dp(4f);
        float available = Math.max(0f, getHeight() - topInset - bottomInset);
        return available / slots;
    }

    private float rowY(WeekRulerLogic.Row row) {
        // Week 3 in month 2 at 20px spacing lands at 4 + (2 + 0.2) * 20 = 48px.
        return dp(4f) + ((row.week - 1) + (row.month - 1) * 0.2f) * rowSpacing();
    }

    private int weekAt(float y) {
        if (rows.isEmpty()) return 1;
        int bestWeek = 1;
        float best = Float.MAX_VALUE;
        // Scans every row for the closest y; strict less-than keeps the earlier row on a tie.
        for (WeekRulerLogic.Row row : rows) {
            float distance = Math.abs(rowY(row) - y);
            if (distance < best) {
                best = distance;
                bestWeek = row.week;
            }
        }
        return bestWeek;
    }

    private int dayAt(float x, WeekRulerLogic.Row row) {
        float cellSize = Math.min(dp(4f), Math.max(dp(1f), rowSpacing() - dp(4f)));
        float totalWidth = 7f * cellSize + dp(2f) * 6f;
        // left is the centre of the first cell, so rounding (x - left) by the cell pitch gives the
        // nearest column; the index can fall below 0 or above 6 when x lies beside the strip and
        // is passed on unchanged to nearestDay.
        float left = getWidth() / 2f - totalWidth / 2f + cellSize / 2f;
        int weekdayIndex = Math.round((x - left) / (cellSize + dp(2f)));
        return WeekRulerLogic.nearestDay(row, weekdayIndex);
    }

    private float dp(float value) { return value * density; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rows.isEmpty()) return;
        float cellSize = Math.min(dp(4f), Math.max(dp(1f), rowSpacing() - dp(4f)));
        float gap = dp(2f);
        float cell = cellSize + gap;
        float totalWidth = 7f * cellSize + gap * 6f;
        float left = getWidth() / 2f - totalWidth / 2f;
        int highlightedWeek = selectedDate == null ? -1 : WeekRulerLogic.weekOf(rows, selectedDate);

        for (WeekRulerLogic.Row row : rows) {
            float y = rowY(row);
            for (int d = 0; d < 7; d++) {
                if (row.days[d] == null) continue;
                paint.setColor(accent);
                int c = row.counts[d];
                // Days with no count are faint at 0.12; from one count up the alpha starts at 0.35
                // and climbs 0.2 a step, so 2 gives 0.55, 4 gives 0.95 and 5 or more is capped at
                // 1.
                float alpha = c == 0 ? 0.12f : Math.min(1f, 0.35f + (c - 1) * 0.2f);
                paint.setAlpha(Math.round(alpha * 255f));
                float x = left + d * cell;
                canvas.drawRoundRect(x, y - cellSize / 2f, x + cellSize, y + cellSize / 2f, dp(1f), dp(1f), paint);
            }
            if (row.week == highlightedWeek) {
                paint.setColor(accent);
                paint.setAlpha(255);
                // The shared paint is switched to stroke for the outline and back to fill right
                // after, since the following cells are drawn as fills.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1f));
                RectF rect = new RectF(left - dp(2f), y - cellSize / 2f - dp(2f), left + totalWidth + dp(2f), y + cellSize / 2f + dp(2f));
                canvas.drawRoundRect(rect, dp(2f), dp(2f), paint);
                paint.setStyle(Paint.Style.FILL);
                for (int d = 0; d < 7; d++) {
                    if (selectedDate.equals(row.days[d])) {
                        float x = left + d * cell;
                        canvas.drawRoundRect(x, y - cellSize / 2f, x + cellSize, y + cellSize / 2f, dp(1f), dp(1f), paint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rows.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downWeek = weekAt(downY);
                dragging = false;
                horizontal = false;
                interacting = true;
                lastEmitted = null;
                // Keeps ancestors from intercepting the rest of the gesture until endInteraction
                // releases them.
                getParent().requestDisallowInterceptTouchEvent(true);
                emit(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!interacting) return true;
                // Until the finger travels 12dp no drag is set and moves emit nothing; the axis is
                // fixed once, at that moment, by whichever delta is larger.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) >= dp(12f)) {
                    dragging = true;
                    horizontal = Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY);
                }
                if (dragging) emit(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_UP:
                if (interacting) emit(event.getX(), event.getY(), true);
                endInteraction();
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                endInteraction();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void endInteraction() {
        interacting = dragging = horizontal = false;
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void emit(float x, float y, boolean committed) {
        // In a sideways drag the week stays at the one first touched and x picks the day; in a
        // vertical drag the week follows y and no day index is passed; a tap passes both, with the
        // day taken from x.
        int week = horizontal ? downWeek : weekAt(y);
        WeekRulerLogic.Row row = rows.get(Math.max(0, Math.min(rows.size() - 1, week - 1)));
        Integer dayIndex = horizontal || !dragging ? dayAt(x, row) : null;
        LocalDate date = WeekRulerLogic.selectedDate(rows, week, dayIndex, birthday, LocalDate.now());
        // A committed date always reaches the listener, even if equal to the last one; uncommitted
        // ones only when the date changed.
        if (listener != null && (committed || !date.equals(lastEmitted))) {
            listener.onDate(date, rowY(row), committed);
        }
        lastEmitted = date;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
