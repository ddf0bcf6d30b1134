package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$1LegacyEntityPhoto$$ExternalSyntheticRecord0 {
    /**
     * The int is used as is, with no wrapping call. For example, intValue=2 with four nulls gives
     * 2 * 31^4 = 1847042.
     */
    public static int m(int intValue, Object first, Object second, Object third, Object fourth) {
        return (((((((intValue * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
