package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$1LegacyPhoto$$ExternalSyntheticRecord0 {
    /**
     * Same fold with three objects. For example, intValue=1 with all nulls gives 29791.
     */
    public static int m(int intValue, Object first, Object second, Object third) {
        return (((((intValue * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
