package com.kizitonwose.calendar.view;

/**
 * Stand-in for the Kizitonwose calendar library (not served here): day cell sizing. SeventhWidth
 * makes each cell a square a seventh of the calendar's width.
 */
public enum DaySize {
    SeventhWidth
}
