/*
 * Checks how FragioTheme stores and applies the accent. The accent is saved in shared preferences,
 * falls back to a default and round-trips through each key. Each accent's theme overlay resolves
 * fragioAccent to its own color and label. It also fixes the deep, tint and on-accent colors
 * derived from an accent color.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragioThemeTest {
    @Test
    public void accentIsSavedAndReadBackWithBlueAsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(FragioAccent.BLUE, FragioTheme.accent(context));
        FragioTheme.setAccent(context, FragioAccent.PINK);
        assertEquals(FragioAccent.PINK, FragioTheme.accent(context));
        // Writes a key whose case differs from any accent's key. The read then falls back to
        // DEFAULT, so keys match case-sensitively.
        context.getSharedPreferences("fragio-theme", Context.MODE_PRIVATE).edit().putString(FragioAccent.STORAGE_KEY, "Pink").commit();
        assertEquals(FragioAccent.DEFAULT, FragioTheme.accent(context));
        // A null key maps to no accent.
        assertNull(FragioAccent.fromKey(null));
        for (FragioAccent accent : FragioAccent.values()) assertEquals(accent, FragioAccent.fromKey(accent.key));
    }

    @Test
    public void eachOverlayAppliesItsOwnColorAndLabel() {
        Set<String> labels = new HashSet<>();
        for (FragioAccent accent : FragioAccent.values()) {
            // A fresh context for each accent keeps overlays from piling onto one theme.
            Context context = RuntimeEnvironment.getApplication().createConfigurationContext(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            FragioTheme.applyOverlay(context, accent);
            TypedValue value = new TypedValue();
            assertTrue(context.getTheme().resolveAttribute(R.attr.fragioAccent, value, true));
            assertEquals(accent.name(), accent.color, value.data);
            // Labels differ from keys only in case; the set below proves all labels are distinct.
            assertTrue(accent.label(context).equalsIgnoreCase(accent.key));
            labels.add(accent.label(context));
        }
        assertEquals(FragioAccent.values().length, labels.size());
    }

    @Test
    public void shadesBlendTowardInkAndPaperAndInkFollowsTheAccent() {
        assertEquals(0xFFAD0707, FragioTheme.deep(0xFFFF0000));
        // The same red with alpha 00 gives the same result as with FF, so the input alpha is
        // ignored and the output is opaque.
        assertEquals(0xFFAD0707, FragioTheme.deep(0x00FF0000));
        assertEquals(0xFFF6DCD5, FragioTheme.tint(0xFFFF0000));
        // Yellow and blue get different on-accent ink colors.
        assertEquals(0xFF141413, FragioAccent.YELLOW.onAccent());
        assertEquals(0xFFFAF9F5, FragioAccent.BLUE.onAccent());
    }
}
