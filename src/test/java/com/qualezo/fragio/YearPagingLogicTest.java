/*
 * Checks YearPagingLogic: how a drag and fling become a page step, and how a date moves into
 * another year within birthday and today.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;

public class YearPagingLogicTest {
    @Test
    public void directionNeedsDistanceOrAFlingTheSameWay() {
        // At width 1000 a drag of 220 pages alone and 219 does not; a leftward, negative drag
        // steps forward.
        assertEquals(1, YearPagingLogic.direction(-220f, 0f, 1000f, 50f));
        assertEquals(-1, YearPagingLogic.direction(220f, 0f, 1000f, 50f));
        assertEquals(0, YearPagingLogic.direction(219f, 0f, 1000f, 50f));
        // Shorter drags page at 40 or more with a same-direction fling of at least 50.
        assertEquals(-1, YearPagingLogic.direction(40f, 50f, 1000f, 50f));
        assertEquals(1, YearPagingLogic.direction(-40f, -80f, 1000f, 50f));
        assertEquals(0, YearPagingLogic.direction(40f, -80f, 1000f, 50f));
        assertEquals(0, YearPagingLogic.direction(39f, 80f, 1000f, 50f));
        assertEquals(0, YearPagingLogic.direction(40f, 49f, 1000f, 50f));
        assertEquals(0, YearPagingLogic.direction(-500f, -900f, 0f, 50f));
    }

    @Test
    public void targetKeepsTheDayAndClampsToBirthdayAndToday() {
        LocalDate birthday = LocalDate.of(2020, 6, 15), today = LocalDate.of(2024, 3, 10);
        // 29 February has no 2023 twin, so it becomes the 28th.
        assertEquals(LocalDate.of(2023, 2, 28), YearPagingLogic.target(LocalDate.of(2024, 2, 29), 2023, birthday, today));
        assertEquals(LocalDate.of(2022, 8, 1), YearPagingLogic.target(LocalDate.of(2023, 8, 1), 2022, birthday, today));
        assertEquals(birthday, YearPagingLogic.target(LocalDate.of(2021, 3, 1), 2020, birthday, today));
        assertEquals(today, YearPagingLogic.target(LocalDate.of(2023, 8, 1), 2024, birthday, today));
    }
}
