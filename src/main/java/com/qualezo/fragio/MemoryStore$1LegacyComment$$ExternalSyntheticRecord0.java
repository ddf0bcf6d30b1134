package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$1LegacyComment$$ExternalSyntheticRecord0 {
    /**
     * Combines the long with Long.hashCode, then folds in each object with multiplier 31. Null
     * objects add 0, so longValue=1 with three nulls gives 31^3 = 29791.
     */
    public static int m(long longValue, Object first, Object second, Object third) {
        return (((((Long.hashCode(longValue) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
