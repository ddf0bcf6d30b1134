package com.kizitonwose.calendar.view;

import android.view.View;

import com.kizitonwose.calendar.core.CalendarDay;

/**
 * Stand-in for the Kizitonwose calendar library (not served here): creates a container once per
 * day cell view and binds it to each day the cell shows.
 */
public interface MonthDayBinder<Container extends ViewContainer> {
    Container create(View view);

    void bind(Container container, CalendarDay data);
}
