package com.qualezo.fragio;

import java.util.Objects;

/**
 * Combines two ints and four objects into one hash with multiplier 31, for example m(1, 0, null,
 * null, null, null) = 31^5.
 */
public final class MemoryStore$Entity$$ExternalSyntheticRecord0 {
    public static int m(int firstInt, int secondInt, Object first, Object second, Object third, Object fourth) {
        return (((((((((firstInt * 31) + secondInt) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
