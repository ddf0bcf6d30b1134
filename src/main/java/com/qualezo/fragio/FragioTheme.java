/*
 * Stores the chosen FragioAccent in a private SharedPreferences file, applies its theme style to a
 * Context, and derives two shades of an accent color by mixing it with fixed base colors. accent
 * falls back to FragioAccent.DEFAULT whenever fromKey yields null for the stored value.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.content.SharedPreferences;

public final class FragioTheme {
    private static final String PREFS = "fragio-theme";

    private FragioTheme() {
    }

    public static FragioAccent accent(Context context) {
        FragioAccent accent = FragioAccent.fromKey(preferences(context).getString(FragioAccent.STORAGE_KEY, null));
        return accent == null ? FragioAccent.DEFAULT : accent;
    }

    public static void setAccent(Context context, FragioAccent accent) {
        preferences(context).edit().putString(FragioAccent.STORAGE_KEY, accent.key).apply();
    }

    public static void applyOverlay(Context context, FragioAccent accent) {
        context.getTheme().applyStyle(accent.style, true);
    }

    public static int deep(int accent) {
        return blend(accent, 0xFF141413, 0.35f);
    }

    public static int tint(int accent) {
        return blend(accent, 0xFFF5F4ED, 0.90f);
    }

    /**
     * Mixes each RGB channel linearly and forces full opacity, ignoring both inputs' alpha.
     * Channels stay within 0 to 255 because the weights sum to one. Example with baseWeight 0.35:
     * accent channel 200 and base channel 100 give round(130 + 35) = 165.
     */
    private static int blend(int accent, int base, float baseWeight) {
        float accentWeight = 1f - baseWeight;
        int red = Math.round(((accent >> 16) & 0xff) * accentWeight
                + ((base >> 16) & 0xff) * baseWeight);
        int green = Math.round(((accent >> 8) & 0xff) * accentWeight
                + ((base >> 8) & 0xff) * baseWeight);
        int blue = Math.round((accent & 0xff) * accentWeight + (base & 0xff) * baseWeight);
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
