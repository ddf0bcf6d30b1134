/*
 * Builds an ImageButton with a tinted icon, a content description, a click action and the theme's
 * borderless ripple background.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.widget.ImageButton;

public final class FragioIcons {
	private FragioIcons() {
	}

	public static ImageButton button(Context context, int drawable, String description, int color, Runnable action) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(drawable);
		button.setImageTintList(ColorStateList.valueOf(color));
		button.setContentDescription(description);
		// The listener ignores the clicked view and only runs action.
		button.setOnClickListener(view -> action.run());
		TypedValue feedback = new TypedValue();
		// resolveRefs set to true yields the drawable's resource id; if the theme lacks the
		// attribute, resourceId stays 0.
		context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, feedback, true);
		button.setBackgroundResource(feedback.resourceId);
		return button;
	}
}
