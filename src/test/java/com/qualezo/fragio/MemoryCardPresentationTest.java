/*
 * Checks MemoryCardPresentation's pure helpers with no Android runtime: a card timestamp built
 * from a separate calendar date and a clock read in a given zone, the mapping from format ids back
 * to TimeFormat, and the drawer and avatar width rules.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

public class MemoryCardPresentationTest {
    @Test
    public void timestampTakesTheDateFieldAndTheClockInTheZone() {
        ZoneId zone = ZoneId.of("Asia/Kolkata");
        // The instant is built in the same zone the helper receives, so the clock reads back as
        // 07:05:09 whatever the machine's default zone; the date part comes only from the date
        // argument.
        long created = LocalDateTime.of(2024, 3, 9, 7, 5, 9).atZone(zone).toInstant().toEpochMilli();
        LocalDate date = LocalDate.of(2024, 3, 1);
        assertEquals("2024.03.01", MemoryCardPresentation.timestamp(date, created, zone, MemoryCardPresentation.TimeFormat.DATE));
        assertEquals("2024.03.01 07:05:09", MemoryCardPresentation.timestamp(date, created, zone, MemoryCardPresentation.TimeFormat.DATE_TIME));
        assertEquals("07:05:09", MemoryCardPresentation.timestamp(date, created, zone, MemoryCardPresentation.TimeFormat.TIME));
        // Twelve hours in milliseconds moves the clock to 19:05:09, so the time is written on a
        // 24-hour clock.
        assertEquals("19:05:09", MemoryCardPresentation.timestamp(date, created + 12 * 3_600_000L, zone, MemoryCardPresentation.TimeFormat.TIME));
    }

    @Test
    public void timeFormatIdsResolveWithDateAsFallback() {
        for (MemoryCardPresentation.TimeFormat format : MemoryCardPresentation.TimeFormat.values()) {
            assertEquals(format, MemoryCardPresentation.TimeFormat.fromId(format.id));
        }
        // Lookup is case-sensitive: dateTime resolves to DATE_TIME, while datetime and null both
        // fall back to DATE.
        assertEquals(MemoryCardPresentation.TimeFormat.DATE_TIME, MemoryCardPresentation.TimeFormat.fromId("dateTime"));
        assertEquals(MemoryCardPresentation.TimeFormat.DATE, MemoryCardPresentation.TimeFormat.fromId("datetime"));
        assertEquals(MemoryCardPresentation.TimeFormat.DATE, MemoryCardPresentation.TimeFormat.fromId(null));
    }

    @Test
    public void drawerAndAvatarWidthRules() {
        assertTrue(MemoryCardPresentation.showDrawer(1));
        assertFalse(MemoryCardPresentation.showDrawer(0));
        // Width is zero for no avatars, one avatar's 40 for one, and 80 for three. Five are
        // clamped to the 100 limit, but never below one avatar's width, even with a limit of 10.
        // An Integer.MAX_VALUE count stays at the limit instead of overflowing.
        assertEquals(0, MemoryCardPresentation.avatarWidth(0, 40, 500));
        assertEquals(40, MemoryCardPresentation.avatarWidth(1, 40, 500));
        assertEquals(80, MemoryCardPresentation.avatarWidth(3, 40, 500));
        assertEquals(100, MemoryCardPresentation.avatarWidth(5, 40, 100));
        assertEquals(40, MemoryCardPresentation.avatarWidth(3, 40, 10));
        assertEquals(Integer.MAX_VALUE - 1, MemoryCardPresentation.avatarWidth(Integer.MAX_VALUE, 1000, Integer.MAX_VALUE - 1));
    }
}
