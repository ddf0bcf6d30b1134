/*
 * Pure arithmetic for sticky section headers. activeIndex picks the last section whose top is at
 * or above the scroll position, and translation gives how far that section's header shifts down,
 * capped so the next section pushes it away.
 */
package com.qualezo.fragio;

/** Pure sticky-section geometry. */
public final class StickyHeaderGeometry {
    private StickyHeaderGeometry() {}
    public static int activeIndex(int[] sectionTops, int scrollTop) {
        int active = -1;
        // The loop stops at the first top below scrollTop, so sectionTops must be ascending. The
        // result is -1 when scrollTop is above the first section.
        for (int i = 0; i < sectionTops.length && sectionTops[i] <= scrollTop; i++) active = i;
        return active;
    }
    public static int translation(int sectionTop, int headerHeight, Integer nextSectionTop, int scrollTop) {
        int sticky = Math.max(0, scrollTop - sectionTop);
        if (nextSectionTop == null) return sticky;
        // For example, with sectionTop 0, header 40, next section at 200 and scrollTop 180, the
        // header shifts by min(180, 160) = 160.
        return Math.min(sticky, Math.max(0, nextSectionTop - sectionTop - headerHeight));
    }
}
