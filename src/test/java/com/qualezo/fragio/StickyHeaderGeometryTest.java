/*
 * Checks the sticky-header math: which section is active for a scroll position, and how far its
 * header is offset before the next section pushes it.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StickyHeaderGeometryTest {
    @Test
    public void activeIndexIsTheLastSectionAtOrAboveTheScroll() {
        int[] tops = { 0, 100, 200 };
        assertEquals(-1, StickyHeaderGeometry.activeIndex(tops, -1));
        assertEquals(0, StickyHeaderGeometry.activeIndex(tops, 99));
        assertEquals(1, StickyHeaderGeometry.activeIndex(tops, 100));
        assertEquals(2, StickyHeaderGeometry.activeIndex(tops, 5000));
        assertEquals(-1, StickyHeaderGeometry.activeIndex(new int[0], 10));
    }

    @Test
    public void translationFollowsTheScrollUntilTheNextSectionPushes() {
        // Scroll 180 is capped at 200 − 40 = 160 while 100 passes through; a null next section
        // leaves no cap, and negative results clamp to 0.
        assertEquals(160, StickyHeaderGeometry.translation(0, 40, 200, 180));
        assertEquals(100, StickyHeaderGeometry.translation(0, 40, 200, 100));
        assertEquals(0, StickyHeaderGeometry.translation(300, 40, 500, 100));
        assertEquals(900, StickyHeaderGeometry.translation(100, 40, null, 1000));
        assertEquals(0, StickyHeaderGeometry.translation(0, 40, 30, 20));
    }
}
