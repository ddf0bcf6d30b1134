/*
 * Checks the pure paging arithmetic behind photo swipes: whether a drag and its fling velocity
 * turn the page and which way, and how the next index is clamped or wrapped.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhotoPagingLogicTest {
    @Test
    public void directionNeedsTheLargerDistanceOrAFlingTheSameWay() {
        // The sign is inverted: a negative drag gives +1. At width 1000 a drag of 200 turns and
        // 199 doesn't. At width 100 the 60 minimum rules instead.
        assertEquals(1, PhotoPagingLogic.direction(-200f, 0f, 1000f, 50f, 300f));
        assertEquals(-1, PhotoPagingLogic.direction(200f, 0f, 1000f, 50f, 300f));
        assertEquals(0, PhotoPagingLogic.direction(199f, 0f, 1000f, 50f, 300f));
        assertEquals(-1, PhotoPagingLogic.direction(60f, 0f, 100f, 60f, 300f));
        assertEquals(0, PhotoPagingLogic.direction(59f, 0f, 100f, 60f, 300f));
        // A fling of 300 in the drag's direction lowers the needed drag to 25 here. A drag of 24,
        // an opposite fling or a 299 fling doesn't turn, and zero width never does.
        assertEquals(1, PhotoPagingLogic.direction(-25f, -300f, 1000f, 50f, 300f));
        assertEquals(0, PhotoPagingLogic.direction(24f, 300f, 1000f, 50f, 300f));
        assertEquals(0, PhotoPagingLogic.direction(25f, -300f, 1000f, 50f, 300f));
        assertEquals(0, PhotoPagingLogic.direction(25f, 299f, 1000f, 50f, 300f));
        assertEquals(0, PhotoPagingLogic.direction(-900f, -900f, 0f, 50f, 300f));
    }

    @Test
    public void nextClampsOrWrapsThePage() {
        // With wrap, steps past either end come round, and larger steps wrap modulo the count, so
        // 4 plus 3 gives 2. Without wrap the result is clamped into 0 to count-1, even from an
        // out-of-range start. A single page stays at 0.
        assertEquals(4, PhotoPagingLogic.next(0, -1, 5, true));
        assertEquals(0, PhotoPagingLogic.next(4, 1, 5, true));
        assertEquals(2, PhotoPagingLogic.next(4, 3, 5, true));
        assertEquals(0, PhotoPagingLogic.next(0, -1, 5, false));
        assertEquals(4, PhotoPagingLogic.next(4, 1, 5, false));
        assertEquals(3, PhotoPagingLogic.next(9, -1, 5, false));
        assertEquals(0, PhotoPagingLogic.next(-3, 0, 5, false));
        assertEquals(0, PhotoPagingLogic.next(3, 1, 1, true));
    }
}
