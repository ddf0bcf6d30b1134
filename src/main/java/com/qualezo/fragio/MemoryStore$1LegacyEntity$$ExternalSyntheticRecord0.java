package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$1LegacyEntity$$ExternalSyntheticRecord0 {
    /**
     * Same 31-multiplier fold as the comment helper, with a fourth object. Int arithmetic wraps on
     * overflow without error.
     */
    public static int m(long longValue, Object first, Object second, Object third, Object fourth) {
        return (((((((Long.hashCode(longValue) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
