package com.kizitonwose.calendar.view;

import android.view.View;

/**
 * Stand-in for the Kizitonwose calendar library (not served here): holds one day cell's view,
 * kept and rebound as the cell shows other days.
 */
public class ViewContainer {
    private final View view;

    public ViewContainer(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
