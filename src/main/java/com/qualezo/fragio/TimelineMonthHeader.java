/*
 * Builds a month banner showing the localized full month name. update expands it with the day
 * number and a tinted highlight when the date falls inside that year and month, and collapses it
 * for any other date or null. The accent-derived colors and the title are fixed at construction.
 * selectedDay remembers the day currently shown, so repeated updates with the same day change
 * nothing.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.TextStyle;

/**
 * Sticky month banner that can expand its own displayed date into the complete
 * "Month Day" reading.
 */
public final class TimelineMonthHeader extends FrameLayout {
    private final int year;
    private final int month;
    private final int deep;
    private final int tint;
    private final String title;
    private final LinearLayout label;
    private final TextView monthText;
    private final TextView dayText;
    private final GradientDrawable highlight = new GradientDrawable();
    /**
     * The -1 starting value differs from any day update can compute (0 to 31), so the
     * constructor's update(null) is never skipped and applies the collapsed styling and
     * description.
     */
    private int selectedDay = -1;

    public TimelineMonthHeader(Context context, int year, int month, int background) {
        super(context);
        this.year = year;
        this.month = month;
        int accent = FragioTheme.accent(context).color;
        this.deep = FragioTheme.deep(accent);
        this.tint = FragioTheme.tint(accent);
        // LocalDate.of rejects months outside 1 to 12, so month must be a real month number.
        this.title = LocalDate.of(year, month, 1).getMonth().getDisplayName(
                TextStyle.FULL, AppLocale.current(getContext()));
        setBackgroundColor(background);
        setPadding(0, dp(10), 0, dp(10));

        label = new LinearLayout(context);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setPadding(dp(10), dp(3), dp(10), dp(3));
        highlight.setCornerRadius(dp(6));
        highlight.setColor(Color.TRANSPARENT);
        label.setBackground(highlight);
        monthText = text(21);
        monthText.setText(title);
        dayText = text(15);
        // Tabular figures give every digit the same width, so the label does not change width
        // between days with the same number of digits.
        dayText.setFontFeatureSettings("tnum");
        dayText.setVisibility(GONE);
        label.addView(monthText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dayParams.setMarginStart(dp(5));
        label.addView(dayText, dayParams);
        addView(label, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START |
                Gravity.CENTER_VERTICAL));

        // The root header remains the only accessibility target.
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setAccessibilityHeading(true);
        update(null);
    }

    public void update(LocalDate date) {
        int day = date != null && date.getYear() == year && date.getMonthValue() == month
                ? date.getDayOfMonth() : 0;
        if (selectedDay == day) return;
        selectedDay = day;
        boolean expanded = day > 0;
        // The day is formatted with the app locale, so it uses that locale's digits.
        String suffix = expanded ? String.format(AppLocale.current(getContext()), "%d", day) : "";
        dayText.setVisibility(expanded ? VISIBLE : GONE);
        if (expanded) dayText.setText(suffix);
        // Collapsed, the month name is a neutral gray; expanded, the month name and day share the
        // deep accent color on the tinted highlight.
        monthText.setTextColor(expanded ? deep : Color.rgb(109, 108, 100));
        dayText.setTextColor(deep);
        highlight.setColor(expanded ? tint : Color.TRANSPARENT);
        setSelected(expanded);
        // The root is the only accessibility target, so its description carries both the month and
        // the day.
        setContentDescription(expanded ? title + " " + suffix : title);
    }

    private TextView text(int sp) {
        TextView view = new TextView(getContext());
        view.setTextSize(sp);
        view.setTypeface(FragioTypography.editorialHeading(getContext()));
        view.setSingleLine(true);
        return view;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
