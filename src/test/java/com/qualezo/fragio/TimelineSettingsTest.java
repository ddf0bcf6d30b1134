/*
 * Runs TimelineSettings on Robolectric's application context: labels default on and alignment to
 * ALIGN_CENTER, saved values read back, and an unknown alignment, from the setter or written raw,
 * reads as ALIGN_CENTER.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineSettingsTest {
    @Test
    public void labelsAndAlignmentDefaultSaveAndNormalize() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(TimelineSettings.showsTimeLabels(context));
        assertEquals(TimelineSettings.ALIGN_CENTER, TimelineSettings.timeLabelAlignment(context));
        TimelineSettings.setShowsTimeLabels(context, false);
        TimelineSettings.setTimeLabelAlignment(context, TimelineSettings.ALIGN_END);
        assertFalse(TimelineSettings.showsTimeLabels(context));
        assertEquals(TimelineSettings.ALIGN_END, TimelineSettings.timeLabelAlignment(context));
        TimelineSettings.setTimeLabelAlignment(context, 5);
        assertEquals(TimelineSettings.ALIGN_CENTER, TimelineSettings.timeLabelAlignment(context));
        // Saving START first shows that the CENTER read after it comes from the raw -7, not a
        // leftover value.
        TimelineSettings.setTimeLabelAlignment(context, TimelineSettings.ALIGN_START);
        assertEquals(TimelineSettings.ALIGN_START, TimelineSettings.timeLabelAlignment(context));
        // Writing -7 straight into the preferences file and key the class reads shows the fallback
        // happens on reading, not only in the setter.
        context.getSharedPreferences("fragio-timeline", Context.MODE_PRIVATE).edit().putInt("timeLabelAlignment", -7).commit();
        assertEquals(TimelineSettings.ALIGN_CENTER, TimelineSettings.timeLabelAlignment(context));
    }
}
