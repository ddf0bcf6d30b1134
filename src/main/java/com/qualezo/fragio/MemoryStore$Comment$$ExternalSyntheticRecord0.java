/*
 * Combines an int, a long and three objects into one hash; each step multiplies by 31 and null
 * objects add 0.
 */
package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$Comment$$ExternalSyntheticRecord0 {
    public static int m(int intValue, long longValue, Object first, Object second, Object third) {
        return (((((((intValue * 31) + Long.hashCode(longValue)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
