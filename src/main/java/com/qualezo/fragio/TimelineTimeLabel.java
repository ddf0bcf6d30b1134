/*
 * A single-line, ellipsized TextView that renders one timeline entry's time marker. show asks
 * TimeSeparatorLogic.day to classify the entry's day against a caller-supplied today, then
 * prefixes the clock time with nothing, "yesterday", a weekday name or a localized date. It keeps
 * its last arguments so refresh can redo the text for a new today without the caller supplying
 * them again. Alignment values come from TimelineSettings and map to horizontal gravity.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reusable presentation-only time mark for timeline entries. */
public final class TimelineTimeLabel extends TextView {
    private static final int TEXT_SIZE_SP = 12;
    private static final int COLOR = 0xff87867f;
    private long instant;
    private boolean timed;
    /**
     * zone stays null until the first show call; refresh uses that to skip labels that were never
     * shown.
     */
    private ZoneId zone;

    public TimelineTimeLabel(Context context, int alignment) {
        super(context);
        setTextSize(TEXT_SIZE_SP);
        setTextColor(COLOR);
        setTypeface(FragioTypography.body(context));
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setFontFeatureSettings("tnum");
        setPadding(0, dp(2), 0, dp(6));
        setGravity(gravity(alignment) | Gravity.CENTER_VERTICAL);
    }

    public void setAlignment(int alignment) {
        setGravity(gravity(alignment) | Gravity.CENTER_VERTICAL);
    }

    public void show(long instant, boolean timed, LocalDate today, ZoneId zone) {
        this.instant = instant;
        this.timed = timed;
        this.zone = zone;
        setText(text(getContext(), instant, timed, today, zone));
        // The description is set from the final text, so screen readers hear the same wording that
        // is displayed.
        setContentDescription(getText());
    }

    /** Updates relative day labels when the device day changes on a retained screen. */
    public void refresh(LocalDate today) {
        if (zone == null) return;
        show(instant, timed, today, zone);
    }

    private static int gravity(int alignment) {
        // LEFT and RIGHT are absolute, so these alignments do not mirror in right-to-left layouts.
        // Any unknown value centers, like TimelineSettings.normalize.
        return alignment == TimelineSettings.ALIGN_START ? Gravity.LEFT
                : alignment == TimelineSettings.ALIGN_END ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Static and view-free, so the wording can be computed without a label. For example, a timed
     * entry from today gives just the clock, an untimed entry from yesterday gives only the
     * yesterday string, and an untimed entry from today gives an empty string.
     */
    static String text(Context context, long instant, boolean timed, LocalDate today, ZoneId zone) {
        Instant at = Instant.ofEpochMilli(instant);
        LocalDate day = at.atZone(zone).toLocalDate();
        // Untimed entries get an empty clock, so join returns the day text alone.
        String clock = timed ? clock(context, at, zone) : "";
        Locale locale = AppLocale.current(context);
        switch (TimeSeparatorLogic.day(day, today)) {
            case TODAY: return clock;
            case YESTERDAY:
                return join(context.getString(R.string.time_label_yesterday), clock);
            case WEEKDAY: return join(day.getDayOfWeek().getDisplayName(
                    TextStyle.FULL, locale), clock);
            case THIS_YEAR: return join(day.format(pattern(context,
                    R.string.time_label_date_pattern, locale)), clock);
            default: return join(day.format(pattern(context,
                    R.string.time_label_year_date_pattern, locale)), clock);
        }
    }

    /** Appends the clock time to the day text when there is one. */
    private static String join(String day, String clock) {
        return clock.isEmpty() ? day : day + " " + clock;
    }

    private static String clock(Context context, Instant at, ZoneId zone) {
        // The platform time format follows the device's 12- or 24-hour setting. Setting its zone
        // makes the clock match the zone used to pick the day.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(Date.from(at));
    }

    // Builds a formatter from a localized pattern resource.
    private static DateTimeFormatter pattern(Context context, int resId, Locale locale) {
        // The formatter is rebuilt from the resource on every call, so the pattern follows the
        // current resources and locale.
        return DateTimeFormatter.ofPattern(context.getString(resId), locale);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
