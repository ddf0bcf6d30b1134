/*
 * Fixed set of accent choices. Each constant ties together a storage key, an opaque ARGB color, a
 * theme style, a label string, and whether text drawn on the accent uses dark ink. fromKey maps a
 * stored key back to a constant and returns null for null or unknown keys, leaving the fallback,
 * such as DEFAULT, to the caller.
 */
package com.qualezo.fragio;

import android.content.Context;

public enum FragioAccent {
	BLUE("blue", 0xFF008CFE, false, R.style.FragioAccentBlue, R.string.accent_blue),
	CYAN("cyan", 0xFF00ABE0, true, R.style.FragioAccentCyan, R.string.accent_cyan),
	GREEN("green", 0xFF12A932, false, R.style.FragioAccentGreen, R.string.accent_green),
	LIME("lime", 0xFFA2C500, true, R.style.FragioAccentLime, R.string.accent_lime),
	YELLOW("yellow", 0xFFFFC42E, true, R.style.FragioAccentYellow, R.string.accent_yellow),
	ORANGE("orange", 0xFFC96442, false, R.style.FragioAccentOrange, R.string.accent_orange),
	PINK("pink", 0xFFD6487E, false, R.style.FragioAccentPink, R.string.accent_pink),
	MAGENTA("magenta", 0xFFCC4DC7, true, R.style.FragioAccentMagenta, R.string.accent_magenta),
	PURPLE("purple", 0xFF7B51BE, false, R.style.FragioAccentPurple, R.string.accent_purple),
	BLACK("black", 0xFF0D0D0D, false, R.style.FragioAccentBlack, R.string.accent_black);

	public static final String STORAGE_KEY = "accent";
	public static final FragioAccent DEFAULT = BLUE;

	// Stored key, resolved back through fromKey.
	public final String key;
	public final int color;
	/**
	 * True selects the dark ink from onAccent; false selects the light one.
	 */
	public final boolean inkOnAccent;
	public final int style;
	public final int label;

	FragioAccent(String key, int color, boolean inkOnAccent, int style, int label) {
		this.key = key;
		this.color = color;
		this.inkOnAccent = inkOnAccent;
		this.style = style;
		this.label = label;
	}

	public int onAccent() {
		// Dark ink when inkOnAccent is set, light ink otherwise; both are fully opaque.
		return inkOnAccent ? 0xFF141413 : 0xFFFAF9F5;
	}

	public String label(Context context) {
		return context.getString(label);
	}

	public static FragioAccent fromKey(String key) {
		if (key == null) return null;
		for (FragioAccent accent : values()) {
			// Exact, case-sensitive match against each constant's key.
			if (accent.key.equals(key)) return accent;
		}
		return null;
	}
}
