package com.kizitonwose.calendar.core;

/**
 * Stand-in for the Kizitonwose calendar library (not served here): where a day sits relative to
 * the month it is shown in.
 */
public enum DayPosition {
    /** Belongs to the previous month and fills the first week. */
    InDate,
    MonthDate,
    /** Belongs to the next month and fills the last week or weeks. */
    OutDate
}
