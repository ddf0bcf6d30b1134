/*
 * Stores two device-local timeline display preferences in a private SharedPreferences file:
 * whether time labels show (default true) and their alignment (default center). Alignment is
 * normalized both when written and when read, so callers always get one of the three ALIGN
 * constants. Writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.content.SharedPreferences;

/** Device-only presentation settings for the timeline. */
public final class TimelineSettings {
    public static final int ALIGN_START = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_END = 2;

    private static final String PREFS = "fragio-timeline";
    private static final String TIME_LABELS = "timeLabels";
    private static final String TIME_LABEL_ALIGNMENT = "timeLabelAlignment";

    private TimelineSettings() {}

    public static boolean showsTimeLabels(Context context) {
        return preferences(context).getBoolean(TIME_LABELS, true);
    }

    public static void setShowsTimeLabels(Context context, boolean shows) {
        preferences(context).edit().putBoolean(TIME_LABELS, shows).apply();
    }

    public static int timeLabelAlignment(Context context) {
        return normalize(preferences(context).getInt(TIME_LABEL_ALIGNMENT, ALIGN_CENTER));
    }

    public static void setTimeLabelAlignment(Context context, int alignment) {
        preferences(context).edit()
                .putInt(TIME_LABEL_ALIGNMENT, normalize(alignment)).apply();
    }

    public static int normalize(int alignment) {
        // Any value other than START or END becomes CENTER; for example, 5 maps to 1 and 2 stays
        // 2.
        return alignment == ALIGN_START || alignment == ALIGN_END ? alignment : ALIGN_CENTER;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
