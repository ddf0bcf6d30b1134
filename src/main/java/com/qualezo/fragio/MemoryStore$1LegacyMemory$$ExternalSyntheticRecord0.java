package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$1LegacyMemory$$ExternalSyntheticRecord0 {
    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, and each later field is folded in
     * with a further multiplication by 31. Eight terms means the first one is multiplied by 31^7,
     * with silent int overflow.
     */
    public static int m(boolean flag, int intValue, long firstLong, long secondLong, Object first, Object second, Object third, Object fourth) {
        return (((((((((((((Boolean.hashCode(flag) * 31) + intValue) * 31) + Long.hashCode(firstLong)) * 31) + Long.hashCode(secondLong)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
