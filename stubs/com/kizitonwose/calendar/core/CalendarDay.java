package com.kizitonwose.calendar.core;

import java.time.LocalDate;

/** Stand-in for the Kizitonwose calendar library (not served here): one cell of a month grid. */
public final class CalendarDay {
    private final LocalDate date;
    private final DayPosition position;

    public CalendarDay(LocalDate date, DayPosition position) {
        this.date = date;
        this.position = position;
    }

    public LocalDate getDate() {
        return date;
    }

    public DayPosition getPosition() {
        return position;
    }
}
