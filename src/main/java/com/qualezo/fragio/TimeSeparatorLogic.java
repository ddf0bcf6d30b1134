/*
 * Pure timeline rules, with the zone always passed in explicitly. instant normalizes entries whose
 * timestamp falls on another day, labels picks which entries in a sequence show a time marker, and
 * day classifies a date against today. TimelineTimeLabel relies on day to choose between relative
 * and dated wording.
 */
package com.qualezo.fragio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** Grouping, labeling, and display-day classification for timeline time markers. */
public final class TimeSeparatorLogic {
    public enum Day { TODAY, YESTERDAY, WEEKDAY, THIS_YEAR, EARLIER }

    /** Five minutes between displayed timeline marks. */
    public static final long GROUP_INTERVAL_MILLIS = 5L * 60L * 1000L;

    /** Weekday names cover the six days before yesterday. */
    public static final int WEEKDAY_WINDOW_DAYS = 7;

    private TimeSeparatorLogic() {}

    /** Entries whose creation time falls on another day normalize to that local day's 12:00 AM. */
    public static long instant(LocalDate date, long createTimeMillis, ZoneId zone) {
        // atStartOfDay picks the first valid instant of that date in the zone, even when the
        // zone's midnight is skipped.
        return hasClock(date, createTimeMillis, zone)
                ? createTimeMillis : date.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /** True when the creation time falls on the entry's own date. */
    public static boolean hasClock(LocalDate date, long createTimeMillis, ZoneId zone) {
        return Instant.ofEpochMilli(createTimeMillis).atZone(zone).toLocalDate().equals(date);
    }

    public static LocalDate dayOf(long createTimeMillis, ZoneId zone) {
        return Instant.ofEpochMilli(createTimeMillis).atZone(zone).toLocalDate();
    }

    /** An entry shows its marker unless it is on the same day as, and within the group interval of, the last shown marker. */
    public static boolean[] labels(long[] createTimesMillis, ZoneId zone) {
        boolean[] labels = new boolean[createTimesMillis.length];
        // These starting values never matter, because i == 0 always labels the first entry and
        // overwrites them.
        long lastInstant = 0; LocalDate lastDay = null;
        for (int i = 0; i < createTimesMillis.length; i++) {
            LocalDate day = dayOf(createTimesMillis[i], zone);
            labels[i] = i == 0 || !day.equals(lastDay)
                    || createTimesMillis[i] - lastInstant >= GROUP_INTERVAL_MILLIS;
            if (labels[i]) { lastInstant = createTimesMillis[i]; lastDay = day; }
        }
        return labels;
    }

    /** Calendar distance is resolved before localized formatting. */
    public static Day day(LocalDate entryDay, LocalDate today) {
        long days = ChronoUnit.DAYS.between(entryDay, today);
        // Future dates give a negative count and are treated as TODAY.
        if (days <= 0) return Day.TODAY;
        if (days == 1) return Day.YESTERDAY;
        // Dates 2 to 7 days back are WEEKDAY. Older dates split on calendar year, so a date 8 days
        // back that falls in the previous year is EARLIER.
        if (days <= WEEKDAY_WINDOW_DAYS) return Day.WEEKDAY;
        return entryDay.getYear() == today.getYear() ? Day.THIS_YEAR : Day.EARLIER;
    }
}
