/*
 * Checks WeekRulerLogic on 2024: splitting the year into Sunday-first week rows, finding a date's
 * week, picking the date for a week and day slot, and the nearest filled slot. All tests share
 * ROWS, built from two memories on 3 January, one on 1 February and one in 2023 that no count
 * includes.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WeekRulerLogicTest {
    private static MemoryStore.Memory memory(LocalDate date) {
        return new MemoryStore.Memory("m" + date, date, 0, "", null, null, null, null, null, false, 0, 0, "active",
                0L, null, null, null, null, null, null, null);
    }

    private static LocalDate d(int month, int day) {
        return LocalDate.of(2024, month, day);
    }

    private static final List<WeekRulerLogic.Row> ROWS = WeekRulerLogic.rows(2024,
            Arrays.asList(memory(d(1, 3)), memory(d(1, 3)), memory(d(2, 1)), memory(LocalDate.of(2023, 1, 3))));

    @Test
    public void rowsSplitWeeksAtMonthEdgesWithSundayFirstAndCountMemories() {
        WeekRulerLogic.Row first = ROWS.get(0);
        assertEquals(1, first.week);
        assertEquals(1, first.month);
        // 1 January 2024 is a Monday, so slot 0 of week 1 is null and the two 3 January memories
        // count in slot 3.
        assertNull(first.days[0]);
        assertEquals(d(1, 1), first.days[1]);
        assertEquals(d(1, 1), first.firstDay());
        assertArrayEquals(new int[] { 0, 0, 0, 2, 0, 0, 0 }, first.counts);
        WeekRulerLogic.Row lastOfJanuary = ROWS.get(4);
        // Rows split at month ends: Wednesday 31 January fills slot 3 and the rest stay null, so 1
        // February opens week 6.
        assertEquals(Arrays.asList(d(1, 28), d(1, 31), null), Arrays.asList(lastOfJanuary.days[0], lastOfJanuary.days[3], lastOfJanuary.days[4]));
        WeekRulerLogic.Row february = ROWS.get(5);
        assertEquals(6, february.week);
        assertEquals(2, february.month);
        assertEquals(d(2, 1), february.days[4]);
        assertEquals(1, february.counts[4]);
        WeekRulerLogic.Row last = ROWS.get(ROWS.size() - 1);
        assertEquals(ROWS.size(), last.week);
        assertEquals(Arrays.asList(d(12, 29), d(12, 31), null), Arrays.asList(last.days[0], last.days[2], last.days[3]));
        assertEquals(6, WeekRulerLogic.weekOf(ROWS, d(2, 3)));
        // Sunday 4 February starts week 7; a date outside 2024 gives -1.
        assertEquals(7, WeekRulerLogic.weekOf(ROWS, d(2, 4)));
        assertEquals(-1, WeekRulerLogic.weekOf(ROWS, LocalDate.of(2025, 1, 1)));
    }

    @Test
    public void selectedDateClampsWeekAndDateToBirthdayAndToday() {
        LocalDate today = d(2, 14);
        assertEquals(today, WeekRulerLogic.selectedDate(Collections.emptyList(), 3, 0, null, today));
        // Week 40 lies past today's week and comes back to week 8 (11 to 17 February); slot 0
        // there is Sunday the 11th.
        assertEquals(d(2, 11), WeekRulerLogic.selectedDate(ROWS, 40, 0, null, today));
        assertEquals(today, WeekRulerLogic.selectedDate(ROWS, 8, null, null, today));
        assertEquals(today, WeekRulerLogic.selectedDate(ROWS, 8, 6, null, today));
        assertEquals(d(2, 4), WeekRulerLogic.selectedDate(ROWS, 7, null, null, today));
        // The birthday, 10 January, is in week 2, so week 1 is raised to it: slot 1 there is the
        // 8th, raised to the birthday, while slot 5 is the 12th and stands.
        assertEquals(d(1, 10), WeekRulerLogic.selectedDate(ROWS, 1, 1, d(1, 10), today));
        assertEquals(d(1, 12), WeekRulerLogic.selectedDate(ROWS, 1, 5, d(1, 10), today));
        LocalDate later = LocalDate.of(2025, 3, 1);
        assertEquals(d(1, 1), WeekRulerLogic.selectedDate(ROWS, 0, 0, LocalDate.of(2023, 5, 1), later));
        assertEquals(d(1, 1), WeekRulerLogic.selectedDate(ROWS, 1, 9, null, later));
        // With today in 2025, week 99 falls to the last row, whose first day is 29 December.
        assertEquals(d(12, 29), WeekRulerLogic.selectedDate(ROWS, 99, null, null, later));
    }

    @Test
    public void nearestDaySearchesOutwardPreferringTheEarlierSide() {
        assertEquals(3, WeekRulerLogic.nearestDay(ROWS.get(4), 6));
        assertEquals(3, WeekRulerLogic.nearestDay(ROWS.get(4), 12));
        assertEquals(1, WeekRulerLogic.nearestDay(ROWS.get(0), -4));
        LocalDate[] gap = { null, d(3, 4), null, d(3, 6), null, null, null };
        // Slots 1 and 3 are equally near slot 2, and the earlier wins.
        assertEquals(1, WeekRulerLogic.nearestDay(new WeekRulerLogic.Row(1, 3, gap), 2));
        assertEquals(0, WeekRulerLogic.nearestDay(new WeekRulerLogic.Row(1, 3, new LocalDate[7]), 4));
    }
}
