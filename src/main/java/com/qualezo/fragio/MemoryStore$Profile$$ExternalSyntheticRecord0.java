package com.qualezo.fragio;

import java.util.Objects;

/**
 * Combines three flags, a long and three objects into one hash with multiplier 31. Each flag adds
 * 1231 when true and 1237 when false, null objects add 0, and sums wrap on overflow.
 */
public final class MemoryStore$Profile$$ExternalSyntheticRecord0 {
    public static int m(boolean firstFlag, boolean secondFlag, boolean thirdFlag, long longValue, Object first, Object second, Object third) {
        return (((((((((((Boolean.hashCode(firstFlag) * 31) + Boolean.hashCode(secondFlag)) * 31) + Boolean.hashCode(thirdFlag)) * 31) + Long.hashCode(longValue)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
