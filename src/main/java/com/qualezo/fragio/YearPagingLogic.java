/*
 * Pure helpers for year paging: direction decides whether a horizontal drag turns the year, and
 * target moves a date into another year, clamped between birthday and today.
 */
package com.qualezo.fragio;

import java.time.LocalDate;

public final class YearPagingLogic {
    private YearPagingLogic() {}

    public static int direction(float dragX, float velocityX, float width, float minimumVelocity) {
        if (width <= 0f) return 0;
        boolean farEnough = Math.abs(dragX) >= width * 0.22f;
        boolean flick = Math.abs(dragX) >= width * 0.04f
            && Math.abs(velocityX) >= minimumVelocity
            && Math.signum(velocityX) == Math.signum(dragX);
        if (!farEnough && !flick) return 0;
        // A leftward drag returns 1, a rightward one -1; at width 1000, a 250 drag or a 50 drag
        // flicked the same way both count.
        return dragX < 0 ? 1 : -1;
    }

    public static LocalDate target(LocalDate current, int year, LocalDate birthday, LocalDate today) {
        LocalDate next = current.withYear(year);
        if (next.isBefore(birthday)) return birthday;
        if (next.isAfter(today)) return today;
        return next;
    }
}
