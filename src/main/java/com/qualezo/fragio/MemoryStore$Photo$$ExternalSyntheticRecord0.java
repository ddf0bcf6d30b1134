package com.qualezo.fragio;

import java.util.Objects;

/**
 * Combines a flag, an int, a long and four objects into one hash with multiplier 31. The flag adds
 * 1231 when true and 1237 when false, and overflow wraps.
 */
public final class MemoryStore$Photo$$ExternalSyntheticRecord0 {
    public static int m(boolean flag, int intValue, long longValue, Object first, Object second, Object third, Object fourth) {
        return (((((((((((Boolean.hashCode(flag) * 31) + intValue) * 31) + Long.hashCode(longValue)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
