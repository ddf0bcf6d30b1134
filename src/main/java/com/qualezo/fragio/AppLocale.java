package com.qualezo.fragio;

import android.content.Context;

import java.util.Locale;

/** The locale the app formats dates and numbers with: the first locale of its configuration. */
public final class AppLocale {
    private AppLocale() {
    }

    public static Locale current(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
