package com.qualezo.fragio;

import java.util.Objects;

public final class MemoryStore$1LegacyRelation$$ExternalSyntheticRecord0 {
    /**
     * No primitive, so the first hash is the start. The result is 961*h1 + 31*h2 + h3, wrapping on
     * int overflow.
     */
    public static int m(Object first, Object second, Object third) {
        return (((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
