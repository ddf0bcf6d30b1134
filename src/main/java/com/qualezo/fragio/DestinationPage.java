package com.qualezo.fragio;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the pages shown in place of the timeline: a vertical column that starts with a header of
 * the page title, a button back to the timeline when showReturn is set, and the sidebar button.
 */
public class DestinationPage extends LinearLayout {
    private static final int INK = 0xFF141413;
    protected final Activity activity;
    private final TextView heading;

    public DestinationPage(Activity activity, String title, boolean showReturn, Runnable showTimeline, Runnable openSidebar) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFF5F4ED);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(8), dp(8));
        heading = new TextView(activity);
        heading.setText(title);
        heading.setTextColor(INK);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        heading.setTypeface(FragioTypography.semibold(activity));
        header.addView(heading, new LayoutParams(0, -2, 1));
        if (showReturn) {
            header.addView(FragioIcons.button(activity, R.drawable.return_to_timeline,
                    activity.getString(R.string.timeline), INK, showTimeline), new LayoutParams(dp(44), dp(44)));
        }
        SidebarDrawer.MenuLinesView menu = new SidebarDrawer.MenuLinesView(activity);
        menu.setOnClickListener(view -> openSidebar.run());
        header.addView(menu, new LayoutParams(dp(44), dp(44)));
        addView(header, new LayoutParams(-1, -2));
    }

    protected void setTitle(String title) {
        heading.setText(title);
    }

    protected int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    protected int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
