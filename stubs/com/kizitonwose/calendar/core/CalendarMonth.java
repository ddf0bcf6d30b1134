package com.kizitonwose.calendar.core;

import java.time.YearMonth;

/**
 * Stand-in for the Kizitonwose calendar library (not served here): the month a calendar page
 * shows, as handed to the month scroll listener.
 */
public final class CalendarMonth {
    private final YearMonth yearMonth;

    public CalendarMonth(YearMonth yearMonth) {
        this.yearMonth = yearMonth;
    }

    public YearMonth getYearMonth() {
        return yearMonth;
    }
}
