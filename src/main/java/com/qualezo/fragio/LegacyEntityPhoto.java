/*
 * Holds one immutable photo row tied to an entity by kind and key, with its own id, a path and a
 * sort position. Equality and the hash use all five fields, and the text form goes through
 * MemoryEntityBrowser.Route.describe with the values and their names.
 */
package com.qualezo.fragio;

import java.util.Objects;

final class LegacyEntityPhoto {
    private final String id;
    private final String key;
    private final String kind;
    private final String path;
    private final int sortIndex;

    LegacyEntityPhoto(String id, String kind, String key, String path, int sortIndex) {
        this.id = id;
        this.kind = kind;
        this.key = key;
        this.path = path;
        this.sortIndex = sortIndex;
    }

    @Override
    public final String toString() {
        // The name list follows the array order in fieldsAsObjects; both must change together,
        // along with recordEquals and hash.
        return MemoryEntityBrowser.Route.describe(fieldsAsObjects(), LegacyEntityPhoto.class, "id;kind;key;path;sortIndex");
    }

    @Override
    public final int hashCode() {
        return hash(this.sortIndex, this.id, this.kind, this.key, this.path);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another LegacyEntityPhoto with the same sortIndex and equal strings matches; null
        // strings equal each other, and a null argument gives false.
        return recordEquals(obj);
    }

    public String id() {
        return this.id;
    }

    public String kind() {
        return this.kind;
    }

    public String key() {
        return this.key;
    }

    public String path() {
        return this.path;
    }

    public int sortIndex() {
        return this.sortIndex;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof LegacyEntityPhoto) {
            LegacyEntityPhoto photo = (LegacyEntityPhoto) obj;
            if (this.sortIndex == photo.sortIndex && Objects.equals(this.id, photo.id) && Objects.equals(this.kind, photo.kind)
                    && Objects.equals(this.key, photo.key) && Objects.equals(this.path, photo.path)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.id, this.kind, this.key, this.path, this.sortIndex};
    }

    /**
     * sortIndex enters unchanged, so with sortIndex 1 and all four strings null the result is 31^4
     * = 923521. Negative indexes are fine, since the sum wraps.
     */
    private static int hash(int intValue, Object first, Object second, Object third, Object fourth) {
        return (((((((intValue * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
