package com.qualezo.fragio;

import java.util.Objects;

public final /* synthetic */ class MemoryTextMetadata$Completion$$ExternalSyntheticRecord0 {
    /**
     * Folds the three ints and the value's hash with multiplier 31. (1, 2, 3, null) gives
     * ((1*31+2)*31+3)*31 = 31806.
     */
    public static /* synthetic */ int m(int first, int second, int third, Object value) {
        return (((((first * 31) + second) * 31) + third) * 31) + Objects.hashCode(value);
    }
}
