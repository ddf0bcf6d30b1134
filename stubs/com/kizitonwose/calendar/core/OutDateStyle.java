package com.kizitonwose.calendar.core;

/**
 * Stand-in for the Kizitonwose calendar library (not served here): how a month's grid ends.
 * EndOfRow stops after the week holding the last day; EndOfGrid always shows six weeks.
 */
public enum OutDateStyle {
    EndOfRow,
    EndOfGrid
}
