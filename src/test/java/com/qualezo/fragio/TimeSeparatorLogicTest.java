/*
 * Checks TimeSeparatorLogic with March 2024 instants in a fixed zone: clamping an entry's time to
 * its day, choosing which times in a sorted run carry a label, and bucketing a date against today.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

public class TimeSeparatorLogicTest {
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");

    private static long at(int day, int hour, int minute) {
        return LocalDateTime.of(2024, 3, day, hour, minute).atZone(ZONE).toInstant().toEpochMilli();
    }

    @Test
    public void instantKeepsTheClockOnlyOnTheEntrysOwnDay() {
        LocalDate day = LocalDate.of(2024, 3, 5);
        assertEquals(at(5, 23, 59), TimeSeparatorLogic.instant(day, at(5, 23, 59), ZONE));
        // 00:01 on the 6th lies past day 5, so instant falls back to that day's first moment.
        assertEquals(at(5, 0, 0), TimeSeparatorLogic.instant(day, at(6, 0, 1), ZONE));
        assertEquals(day, TimeSeparatorLogic.dayOf(at(5, 0, 0), ZONE));
    }

    @Test
    public void labelsGroupWithinFiveMinutesOfTheLastShownMarkOnTheSameDay() {
        long[] times = { at(5, 23, 40), at(5, 23, 43), at(5, 23, 45), at(5, 23, 46), at(5, 23, 49), at(6, 0, 1) };
        // 23:40 opens; 23:43 is 3 minutes on; 23:45, 5 minutes after 23:40, opens again; 23:46 and
        // 23:49 count from 23:45; 00:01 is a new day.
        assertArrayEquals(new boolean[] { true, false, true, false, false, true }, TimeSeparatorLogic.labels(times, ZONE));
        assertArrayEquals(new boolean[0], TimeSeparatorLogic.labels(new long[0], ZONE));
    }

    @Test
    public void dayClassifiesTheDistanceToToday() {
        LocalDate today = LocalDate.of(2024, 1, 8);
        assertEquals(TimeSeparatorLogic.Day.TODAY, TimeSeparatorLogic.day(today.plusDays(2), today));
        assertEquals(TimeSeparatorLogic.Day.TODAY, TimeSeparatorLogic.day(today, today));
        assertEquals(TimeSeparatorLogic.Day.YESTERDAY, TimeSeparatorLogic.day(today.minusDays(1), today));
        assertEquals(TimeSeparatorLogic.Day.WEEKDAY, TimeSeparatorLogic.day(today.minusDays(2), today));
        assertEquals(TimeSeparatorLogic.Day.WEEKDAY, TimeSeparatorLogic.day(today.minusDays(7), today));
        // From 8 January, 8 days back is in 2023 and gives EARLIER; the same 8-day gap inside 2024
        // gives THIS_YEAR.
        assertEquals(TimeSeparatorLogic.Day.EARLIER, TimeSeparatorLogic.day(today.minusDays(8), today));
        assertEquals(TimeSeparatorLogic.Day.THIS_YEAR, TimeSeparatorLogic.day(LocalDate.of(2024, 6, 1), LocalDate.of(2024, 6, 9)));
    }
}
