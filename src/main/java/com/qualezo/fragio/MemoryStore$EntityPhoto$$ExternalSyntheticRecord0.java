package com.qualezo.fragio;

import java.util.Objects;

/**
 * Combines an int, a long and two objects into one hash; m(1, 0, null, null) is 31^3 = 29791.
 */
public final class MemoryStore$EntityPhoto$$ExternalSyntheticRecord0 {
    public static int m(int intValue, long longValue, Object first, Object second) {
        return (((((intValue * 31) + Long.hashCode(longValue)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second);
    }
}
