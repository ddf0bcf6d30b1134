/*
 * Loads six font resources as Typeface objects for text styling, looking each one up again from
 * the given Context's resources on every call, and exposes an integer size constant alongside
 * them.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.Typeface;

public final class FragioTypography {
    public static final int MEMORY_BODY_SP = 15;

    private FragioTypography() {
    }

    /**
     * Resources.getFont throws Resources.NotFoundException if the font cannot be retrieved; no
     * fallback typeface is returned.
     */
    public static Typeface body(Context context) {
        return context.getResources().getFont(R.font.source_sans_regular);
    }

    public static Typeface medium(Context context) {
        return context.getResources().getFont(R.font.source_sans_medium);
    }

    public static Typeface semibold(Context context) {
        return context.getResources().getFont(R.font.source_sans_semibold);
    }

    public static Typeface bold(Context context) {
        return context.getResources().getFont(R.font.source_sans_bold);
    }

    public static Typeface editorial(Context context) {
        return context.getResources().getFont(R.font.source_serif_regular);
    }

    public static Typeface editorialHeading(Context context) {
        return context.getResources().getFont(R.font.source_serif_semibold);
    }
}
