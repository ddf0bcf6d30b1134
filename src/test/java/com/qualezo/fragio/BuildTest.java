/*
 * Smoke test that a stored memory reads back with its text and that a month header built for March
 * describes itself with the month's name.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void storeResourcesAndFontsMeet() {
        Application context = RuntimeEnvironment.getApplication();
        MemoryStore store = new MemoryStore(context);
        store.add(LocalDate.of(2024, 3, 5), "first #trip");
        // Listing by year 2024 returns the memory added on a 2024 date with its content unchanged.
        assertEquals("first #trip", store.list(2024).get(0).content);
        store.close();
        TimelineMonthHeader header = new TimelineMonthHeader(context, 2024, 3, 0xFFFFFFFF);
        header.update(LocalDate.of(2024, 3, 5));
        // After update with a March date, the content description includes the month name.
        assertTrue(header.getContentDescription().toString().contains("March"));
    }
}
