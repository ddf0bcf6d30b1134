/*
 * A modal date picker around a horizontally paged CalendarView limited to the months from minimum
 * to maximum; it keeps a draft date and hands it to onCommit only when Confirm is pressed.
 * DayContainer draws each day from shared state: draft, memoryDates, dayCovers and
 * customCoverDates. loadMemoryDates fills those collections on a background executor and applies
 * them on the UI thread only while its generation number is current, so a newer load or a
 * dismissal discards older results. Once setCoverActions supplies callbacks, long-pressing a day
 * opens a menu to replace or reset its cover.
 */
package com.qualezo.fragio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kizitonwose.calendar.core.CalendarDay;
import com.kizitonwose.calendar.core.DayPosition;
import com.kizitonwose.calendar.core.OutDateStyle;
import com.kizitonwose.calendar.view.CalendarView;
import com.kizitonwose.calendar.view.DaySize;
import com.kizitonwose.calendar.view.MonthDayBinder;
import com.kizitonwose.calendar.view.ViewContainer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kotlin.Unit;

public final class MemoryCalendarDialog extends Dialog {
    /**
     * Fixed colors that do not follow the stored accent; only accent, deep, tint and onAccent
     * change with it.
     */
    private static final int INK = 0xFF141413;
    private static final int SECONDARY = 0xFF66655F;
    private static final int PAPER = 0xFFF5F4ED;

    private final Activity activity;
    private final LocalDate minimum;
    private final LocalDate maximum;
    private final Consumer<LocalDate> onCommit;
    private final PhotoThumbnailLoader thumbnails;
    /**
     * Cover thumbnail size in pixels, 44 dp converted once at construction and passed to the
     * thumbnail loader for each cell.
     */
    private final int coverPixels;
    private final int accent;
    private final int deep;
    private final int tint;
    private final int onAccent;
    /**
     * Days with memories in range, replaced wholesale by each accepted load and read by
     * DayContainer to decide the marker.
     */
    private final Set<LocalDate> memoryDates = new HashSet<>();
    /**
     * Cover reference per day, where a custom cover replaces the day's first photo; a day shows a
     * thumbnail only if it appears here.
     */
    private final Map<LocalDate, String> dayCovers = new HashMap<>();
    /**
     * Days whose cover is custom; only these offer the Reset item in the cover menu.
     */
    private final Set<LocalDate> customCoverDates = new HashSet<>();
    private Consumer<LocalDate> onChooseCover;
    private Consumer<LocalDate> onResetCover;
    /**
     * The popup currently open, or null; showCoverMenu dismisses any previous one first, so at
     * most one is open.
     */
    private PopupMenu coverMenu;
    /**
     * coverBusy is set by the owner through setCoverBusy; coversLoading starts true and is set
     * true again by each load until its results are applied, so cover actions stay disabled before
     * covers are known.
     */
    private boolean coverBusy;
    private boolean coversLoading = true;
    /**
     * Incremented by every load and by dismissal; a background result is applied only if the
     * generation it captured still equals this value.
     */
    private int markersGeneration;
    private Future<?> markersTask;
    /**
     * The date picked so far; it stays within minimum..maximum because it is only ever assigned
     * through clamp.
     */
    private LocalDate draft;
    /**
     * The month on screen, updated by the month scroll listener rather than by browse itself.
     */
    private YearMonth visibleMonth;
    private final ImageButton previous;
    private final ImageButton next;
    private final TextView monthTitle;
    private final CalendarView calendar;
    private final TextView selectionLabel;

    /**
     * selected is clamped into range before use; minimum and maximum bound the pages, the year
     * list and the Today button.
     */
    public MemoryCalendarDialog(Activity activity, String title, LocalDate selected,
                         LocalDate minimum, LocalDate maximum,
                         PhotoThumbnailLoader thumbnails, Consumer<LocalDate> onCommit) {
        super(activity);
        this.activity = activity;
        this.minimum = minimum;
        this.maximum = maximum;
        this.onCommit = onCommit;
        this.thumbnails = thumbnails;
        this.coverPixels = dp(44);
        // Accent colors are read once here, so an accent change while the dialog is open does not
        // restyle it.
        FragioAccent selectedAccent = FragioTheme.accent(activity);
        accent = selectedAccent.color;
        deep = FragioTheme.deep(accent);
        tint = FragioTheme.tint(accent);
        onAccent = selectedAccent.onAccent();
        draft = clamp(selected);
        visibleMonth = YearMonth.from(draft);
        // Window features must be requested before setContentView, which is why this call precedes
        // building the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(16));
        root.setBackground(background(PAPER, 24));
        // The ScrollView lets the whole dialog scroll when the screen is too short for the
        // calendar and buttons.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView);

        TextView titleView = label(title, 24, INK);
        titleView.setTypeface(FragioTypography.bold(getContext()));
        titleView.setPadding(dp(8), 0, dp(8), dp(16));
        root.addView(titleView);

        LinearLayout navigation = row();
        root.addView(navigation);
        previous = arrow(R.drawable.ic_calendar_previous,
                getContext().getString(R.string.previous_month));
        next = arrow(R.drawable.ic_calendar_next,
                getContext().getString(R.string.next_month));
        monthTitle = label("", 18, INK);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTypeface(FragioTypography.bold(getContext()));
        monthTitle.setContentDescription(getContext().getString(R.string.choose_year));
        navigation.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        navigation.addView(monthTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        navigation.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The arrows only request a scroll; browse ignores months outside range, and visibleMonth
        // changes later in the scroll listener.
        previous.setOnClickListener(view -> browse(visibleMonth.minusMonths(1)));
        next.setOnClickListener(view -> browse(visibleMonth.plusMonths(1)));
        monthTitle.setOnClickListener(view -> chooseYear());

        // The same locale-derived first weekday feeds the header row and calendar.setup, so header
        // columns line up with the grid.
        DayOfWeek firstDay = WeekFields.of(AppLocale.current(getContext())).getFirstDayOfWeek();
        LinearLayout weekdays = row();
        root.addView(weekdays);
        // DayOfWeek.plus wraps around the week: with firstDay MONDAY, index 6 gives SUNDAY.
        for (int index = 0; index < 7; index++) {
            TextView weekday = label(firstDay.plus(index)
                    .getDisplayName(TextStyle.SHORT, AppLocale.current(getContext())), 12, SECONDARY);
            weekday.setGravity(Gravity.CENTER);
            weekdays.addView(weekday, new LinearLayout.LayoutParams(0, dp(36), 1));
        }

        calendar = new CalendarView(activity);
        calendar.setDayViewResource(R.layout.memory_calendar_day);
        calendar.setDaySize(DaySize.SeventhWidth);
        // EndOfGrid pads each month with following dates up to six rows, so the wrap_content
        // height stays the same while paging; DayContainer hides those padding days.
        calendar.setOutDateStyle(OutDateStyle.EndOfGrid);
        calendar.setScrollPaged(true);
        calendar.setOrientation(CalendarView.HORIZONTAL);
        calendar.setDayBinder(new MonthDayBinder<DayContainer>() {
            @Override public DayContainer create(View view) {
                return new DayContainer(view);
            }

            @Override public void bind(DayContainer container, CalendarDay day) {
                container.bind(day);
            }
        });
        // Closes any cover menu, whose anchor cell may have scrolled away, records the new month
        // and refreshes the arrows. retryVisible is posted rather than called, so it runs after
        // this callback returns. The Kotlin listener type requires returning Unit.INSTANCE.
        calendar.setMonthScrollListener(month -> {
            dismissCoverMenu();
            visibleMonth = month.getYearMonth();
            updateNavigation();
            calendar.post(thumbnails::retryVisible);
            return Unit.INSTANCE;
        });
        root.addView(calendar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // setup must run before scrollToMonth; the paged range is whole months even when minimum
        // or maximum falls mid-month.
        calendar.setup(YearMonth.from(minimum), YearMonth.from(maximum), firstDay);
        calendar.scrollToMonth(visibleMonth);

        TextView legend = label(getContext().getString(R.string.calendar_legend), 12, SECONDARY);
        legend.setPadding(dp(8), dp(8), dp(8), dp(16));
        root.addView(legend);

        LinearLayout selectionRow = row();
        root.addView(selectionRow);
        selectionLabel = label("", 14, INK);
        selectionRow.addView(selectionLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button today = button(getContext().getString(R.string.today), false);
        // Enabled only when today lies within minimum..maximum, checked once at construction.
        today.setEnabled(!LocalDate.now().isBefore(minimum)
                && !LocalDate.now().isAfter(maximum));
        // select clamps the date and rebinds the old and new cells; browse then scrolls to the
        // month of the clamped draft.
        today.setOnClickListener(view -> {
            select(LocalDate.now());
            browse(YearMonth.from(draft));
        });
        selectionRow.addView(today, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        LinearLayout actions = row();
        actions.setPadding(0, dp(8), 0, 0);
        root.addView(actions);
        Button cancel = button(getContext().getString(R.string.cancel), false);
        cancel.setOnClickListener(view -> dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button confirm = button(getContext().getString(R.string.confirm_date), true);
        // The draft is read before dismissal and the callback runs after it, so onCommit sees the
        // dialog already closed; no other path calls onCommit.
        confirm.setOnClickListener(view -> {
            LocalDate committed = draft;
            dismiss();
            onCommit.accept(committed);
        });
        LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        confirmParams.leftMargin = dp(12);
        actions.addView(confirm, confirmParams);

        updateNavigation();
        updateSelection();
        // Bumping the generation makes an in-flight load's UI callback return early; the task is
        // also cancelled with interruption.
        setOnDismissListener(dialog -> {
            dismissCoverMenu();
            markersGeneration++;
            if (markersTask != null) markersTask.cancel(true);
        });
    }

    /**
     * notifyCalendarChanged rebinds every cell, since each cell's long-press availability depends
     * on onChooseCover being non-null.
     */
    public void setCoverActions(Consumer<LocalDate> choose, Consumer<LocalDate> reset) {
        onChooseCover = choose;
        onResetCover = reset;
        calendar.notifyCalendarChanged();
    }

    /**
     * Cells are not rebound; menu items read coverBusy both when the menu opens and again when an
     * item is clicked.
     */
    public void setCoverBusy(boolean busy) {
        coverBusy = busy;
        if (busy) dismissCoverMenu();
    }

    /**
     * Only the latest call's results are applied: cancelling the previous task interrupts it, and
     * the generation check drops anything it still delivers.
     */
    public void loadMemoryDates(ExecutorService io, MemoryStore store) {
        if (markersTask != null) markersTask.cancel(true);
        int generation = ++markersGeneration;
        coversLoading = true;
        dismissCoverMenu();
        markersTask = io.submit(() -> {
            // If any store call throws, the exception stays inside the Future, nothing is applied
            // and coversLoading stays true, keeping cover actions disabled.
            Set<LocalDate> dates = store.memoryDates(minimum, maximum);
            Map<LocalDate, String> covers = store.firstPhotos(minimum, maximum);
            Map<LocalDate, String> custom = store.customDayCovers(minimum, maximum);
            // Needs the map from firstPhotos to be mutable. Custom covers overwrite first photos
            // for the same day: first photos {3 May: a, 4 May: b} and custom {3 May: c} give
            // covers {3 May: c, 4 May: b} and customCoverDates {3 May}.
            covers.putAll(custom);
            activity.runOnUiThread(() -> {
                // Drop results of a load that was superseded or whose dialog is gone.
                if (!isShowing() || activity.isDestroyed() || generation != markersGeneration) return;
                // Collections are replaced, not merged, so days dropped since the last load lose
                // their marker and cover.
                memoryDates.clear();
                memoryDates.addAll(dates);
                dayCovers.clear();
                dayCovers.putAll(covers);
                customCoverDates.clear();
                customCoverDates.addAll(custom.keySet());
                coversLoading = false;
                calendar.notifyCalendarChanged();
            });
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the corners of the rounded PAPER background
            // show through.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Width example at density 2 on a 720 px wide screen: min(720 - 48, 880) = 672 px.
            window.setLayout(Math.min(screenWidth - dp(24), dp(440)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    private LocalDate clamp(LocalDate date) {
        // Example with range 10 Jan to 20 Mar: 5 Jan gives 10 Jan, 25 Mar gives 20 Mar, and 1 Feb
        // is returned unchanged.
        return date.isBefore(minimum) ? minimum : date.isAfter(maximum) ? maximum : date;
    }

    private void browse(YearMonth month) {
        // Compares whole months, so the partly covered first and last months stay reachable;
        // out-of-range requests are ignored silently.
        if (month.isBefore(YearMonth.from(minimum))
                || month.isAfter(YearMonth.from(maximum))) return;
        calendar.smoothScrollToMonth(month);
    }

    private void select(LocalDate date) {
        // Both the old and new cells are notified so only they rebind, removing the old selection
        // ring and drawing the new one; picking the same day just rebinds it twice.
        LocalDate previousDate = draft;
        draft = clamp(date);
        calendar.notifyDateChanged(previousDate, DayPosition.MonthDate);
        calendar.notifyDateChanged(draft, DayPosition.MonthDate);
        updateSelection();
    }

    private void updateSelection() {
        selectionLabel.setText(draft.format(DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM).withLocale(AppLocale.current(getContext()))));
    }

    private void showCoverMenu(View anchor, LocalDate date) {
        dismissCoverMenu();
        PopupMenu menu = new PopupMenu(activity, anchor);
        MenuItem replace = menu.getMenu().add(
                getContext().getString(R.string.calendar_replace_cover));
        // Items are enabled from a snapshot of coverBusy and coversLoading, and the flags are
        // checked again on click because they can change while the menu is open.
        replace.setEnabled(!coverBusy && !coversLoading)
                .setOnMenuItemClickListener(item -> {
                    if (!coverBusy && !coversLoading && onChooseCover != null) {
                        onChooseCover.accept(date);
                    }
                    return true;
                });
        // Reset appears only for days with a custom cover and only when a reset callback is set;
        // otherwise the menu holds just the replace item.
        if (customCoverDates.contains(date) && onResetCover != null) {
            MenuItem reset = menu.getMenu().add(
                    getContext().getString(R.string.calendar_reset_cover));
            reset.setEnabled(!coverBusy && !coversLoading)
                    .setOnMenuItemClickListener(item -> {
                        if (!coverBusy && !coversLoading) {
                            onResetCover.accept(date);
                        }
                        return true;
                    });
        }
        coverMenu = menu;
        menu.setOnDismissListener(dismissed -> {
            // The identity check keeps a newer menu's reference when an older menu's dismissal
            // arrives after the newer one opened.
            if (coverMenu == dismissed) coverMenu = null;
        });
        menu.show();
    }

    private void dismissCoverMenu() {
        if (coverMenu != null) coverMenu.dismiss();
    }

    private void updateNavigation() {
        monthTitle.setText(visibleMonth.format(DateTimeFormatter.ofPattern(
                getContext().getString(R.string.calendar_month_pattern),
                AppLocale.current(getContext()))));
        // Arrows are disabled at the first and last month of the range and dimmed to 30% opacity
        // there.
        previous.setEnabled(visibleMonth.isAfter(YearMonth.from(minimum)));
        next.setEnabled(visibleMonth.isBefore(YearMonth.from(maximum)));
        previous.setAlpha(previous.isEnabled() ? 1f : .3f);
        next.setAlpha(next.isEnabled() ? 1f : .3f);
    }

    private void chooseYear() {
        // Years run newest first, so list index i means maximum year minus i. Example: minimum 10
        // May 2019 and maximum 1 Feb 2024 give span 6 with items 2024 down to 2019, and while
        // March 2023 is visible, index 1 starts checked.
        int span = maximum.getYear() - minimum.getYear() + 1;
        String[] years = new String[span];
        for (int index = 0; index < span; index++) {
            years[index] = Integer.toString(maximum.getYear() - index);
        }
        new AlertDialog.Builder(activity)
                .setTitle(getContext().getString(R.string.choose_year))
                .setSingleChoiceItems(years, maximum.getYear() - visibleMonth.getYear(),
                        (dialog, index) -> {
                            // Keeps the visible month and swaps the year, then clamps into range:
                            // in the example above, choosing 2019 from March gives May 2019, and
                            // choosing 2024 from August gives February 2024. scrollToMonth jumps
                            // without animation, and the scroll listener then updates
                            // visibleMonth.
                            YearMonth target = visibleMonth.withYear(maximum.getYear() - index);
                            if (target.isBefore(YearMonth.from(minimum))) {
                                target = YearMonth.from(minimum);
                            }
                            if (target.isAfter(YearMonth.from(maximum))) {
                                target = YearMonth.from(maximum);
                            }
                            calendar.scrollToMonth(target);
                            dialog.dismiss();
                        })
                .setNegativeButton(getContext().getString(R.string.cancel), null)
                .show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 44 dp at density 2.625 is 115.5, which rounds to 116.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView label(String value, int sizeSp, int color) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    private GradientDrawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Primary buttons use the accent fill with onAccent text; others use a fixed fill with INK
     * text, both with 12 dp corners.
     */
    private Button button(String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14f);
        button.setTextColor(primary ? onAccent : INK);
        button.setBackground(background(primary ? accent : 0xFFE9E7DC, 12));
        return button;
    }

    private ImageButton arrow(int drawable, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(drawable);
        button.setContentDescription(description);
        TypedValue selectable = new TypedValue();
        // Resolving with resolveRefs true yields a resource id for the theme's borderless
        // selectable background, which becomes the arrow's touch feedback.
        activity.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, selectable, true);
        button.setBackgroundResource(selectable.resourceId);
        return button;
    }

    /**
     * Holds one recycled day-cell view. coverPath remembers which cover reference the cell
     * currently shows, so rebinding with the same reference keeps the existing thumbnail view.
     */
    private final class DayContainer extends ViewContainer {
        final TextView number;
        final FrameLayout cover;
        final View marker;
        private String coverPath;

        DayContainer(View view) {
            super(view);
            number = view.findViewById(R.id.calendar_day_number);
            cover = view.findViewById(R.id.calendar_day_cover);
            // Clipping to the outline makes the thumbnail follow the cover view's background
            // shape.
            cover.setClipToOutline(true);
            marker = view.findViewById(R.id.calendar_day_marker);
            // Announces the long-press action under the replace-cover label, but only while bind
            // has made the cell long-clickable.
            view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    if (host.isLongClickable()) {
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_LONG_CLICK,
                                getContext().getString(R.string.calendar_replace_cover)));
                    }
                }
            });
        }

        void bind(CalendarDay day) {
            LocalDate date = day.getDate();
            boolean inMonth = day.getPosition() == DayPosition.MonthDate;
            // A day is interactive only when it belongs to the shown month and lies within range;
            // covers are looked up only for such days.
            boolean enabled = inMonth && !date.isBefore(minimum) && !date.isAfter(maximum);
            boolean selected = date.equals(draft);
            boolean current = date.equals(LocalDate.now());
            boolean hasMemories = memoryDates.contains(date);
            String coverReference = enabled ? dayCovers.get(date) : null;
            bindCover(coverReference);
            number.setText(String.format(AppLocale.current(getContext()), "%d", date.getDayOfMonth()));
            // Over a cover the number is white with a shadow for contrast; otherwise selected
            // dates and today use the deep shade, and other dates use INK.
            number.setTextColor(coverReference != null ? Color.WHITE
                    : selected || current ? deep : INK);
            number.setShadowLayer(coverReference != null ? dp(2) : 0, 0, dp(1), 0xCC141413);

            // The tint fill is skipped when a cover is shown so the thumbnail stays visible; the
            // selection ring (2 dp) takes precedence over today's ring (1 dp).
            GradientDrawable background = background(
                    selected && coverReference == null ? tint : Color.TRANSPARENT, 10);
            if (selected) background.setStroke(dp(2), accent);
            else if (current) background.setStroke(dp(1), accent);
            number.setBackground(background);
            number.setAlpha(enabled ? 1f : .28f);

            marker.setBackground(background(accent, 2));
            // The marker shows only for in-month days that have memories and no cover.
            marker.setVisibility(inMonth && hasMemories && coverReference == null
                    ? View.VISIBLE : View.INVISIBLE);
            // Padding days from other months are made invisible rather than gone so the grid keeps
            // its cell geometry.
            getView().setVisibility(inMonth ? View.VISIBLE : View.INVISIBLE);
            getView().setEnabled(enabled);
            getView().setSelected(selected);
            // Builds the spoken label by appending the cover, memories and selected suffixes to
            // the full localized date.
            getView().setContentDescription(
                    date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                            .withLocale(AppLocale.current(getContext())))
                            + (coverReference != null
                            ? getContext().getString(R.string.calendar_has_cover) : "")
                            + (hasMemories
                            ? getContext().getString(R.string.calendar_has_memories) : "")
                            + (selected
                            ? getContext().getString(R.string.calendar_selected) : ""));
            // Disabled days get no click listener, so tapping them does nothing.
            getView().setOnClickListener(enabled ? view -> select(date) : null);
            boolean longPressable = enabled && onChooseCover != null;
            getView().setOnLongClickListener(longPressable ? view -> {
                select(date);
                showCoverMenu(view, date);
                return true;
            } : null);
            // setOnLongClickListener(null) does not clear long-clickability left by an earlier
            // binding of this recycled view, so it is set explicitly; the accessibility delegate
            // reads it. A long press selects the day before opening its menu.
            getView().setLongClickable(longPressable);
        }

        private void bindCover(String reference) {
            // Visibility is set before the early return so a null reference always hides the
            // cover, even when coverPath is already null.
            cover.setVisibility(reference == null ? View.GONE : View.VISIBLE);
            if (Objects.equals(reference, coverPath)) return;
            coverPath = reference;
            cover.removeAllViews();
            if (reference == null) return;
            // The child view is replaced only when the reference changes; the loader builds the
            // new thumbnail view at coverPixels.
            View thumbnail = thumbnails.view(getContext(), reference, coverPixels);
            cover.addView(thumbnail, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
