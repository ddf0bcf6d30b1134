package com.qualezo.fragio;

import java.util.Objects;

public final /* synthetic */ class MemoryTextMetadata$Candidate$$ExternalSyntheticRecord0 {
    /**
     * Combines the flag's hash and the value's hash with multiplier 31; a null value adds 0.
     */
    public static /* synthetic */ int m(boolean flag, Object value) {
        return (Boolean.hashCode(flag) * 31) + Objects.hashCode(value);
    }
}
