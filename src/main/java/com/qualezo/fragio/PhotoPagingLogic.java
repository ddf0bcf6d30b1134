/*
 * Decides page turns for a horizontal photo pager: direction reads a finished drag, and next
 * applies that result to a page index.
 */
package com.qualezo.fragio;

public final class PhotoPagingLogic {
    private PhotoPagingLogic() {
    }

    // Returns 1 for the next page, -1 for the previous one, 0 to stay.
    public static int direction(
            float totalHorizontal,
            float velocity,
            float width,
            float distanceThreshold,
            float velocityThreshold
    ) {
        if (width <= 0) return 0;
        // A drag counts by distance at the larger of the threshold or 20% of width, or as a fling
        // at half the threshold with enough speed in the same direction. Example: width 1000,
        // thresholds 48 and 500, drag -150 at velocity -800 misses 200 but flings, giving 1.
        boolean crossedDistance = Math.abs(totalHorizontal) >=
                Math.max(distanceThreshold, width * 0.2f);
        boolean flung = Math.abs(totalHorizontal) >= distanceThreshold * 0.5f &&
                Math.abs(velocity) >= velocityThreshold &&
                Math.signum(totalHorizontal) == Math.signum(velocity);
        if (!crossedDistance && !flung) return 0;
        return totalHorizontal < 0 ? 1 : -1;
    }

    public static int next(int currentPage, int direction, int pageCount, boolean loops) {
        if (pageCount <= 1) return 0;
        int page = Math.max(0, Math.min(pageCount - 1, currentPage));
        // Looping wraps at both ends, so page 0 with -1 and 5 pages gives 4; otherwise the page is
        // clamped.
        if (loops) return Math.floorMod(page + direction, pageCount);
        return Math.max(0, Math.min(pageCount - 1, page + direction));
    }
}
