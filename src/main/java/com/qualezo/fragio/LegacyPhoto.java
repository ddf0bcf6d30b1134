/*
 * Holds one immutable photo row linked to a memory by memoryId, with an id, a path and a sort
 * position. Equality and the hash use all four fields, and the text form comes from
 * MemoryEntityBrowser.Route.describe.
 */
package com.qualezo.fragio;

import java.util.Objects;

final class LegacyPhoto {
    private final String id;
    private final String memoryId;
    private final String path;
    private final int sortIndex;

    LegacyPhoto(String id, String memoryId, String path, int sortIndex) {
        this.id = id;
        this.memoryId = memoryId;
        this.path = path;
        this.sortIndex = sortIndex;
    }

    @Override
    public final String toString() {
        // The names follow the order of fieldsAsObjects; keep both, recordEquals and hash in step
        // when fields change.
        return MemoryEntityBrowser.Route.describe(fieldsAsObjects(), LegacyPhoto.class, "id;memoryId;path;sortIndex");
    }

    @Override
    public final int hashCode() {
        return hash(this.sortIndex, this.id, this.memoryId, this.path);
    }

    @Override
    public final boolean equals(Object obj) {
        // Null or another type gives false; null strings compare equal to null.
        return recordEquals(obj);
    }

    public String id() {
        return this.id;
    }

    public String memoryId() {
        return this.memoryId;
    }

    public String path() {
        return this.path;
    }

    public int sortIndex() {
        return this.sortIndex;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof LegacyPhoto) {
            LegacyPhoto photo = (LegacyPhoto) obj;
            if (this.sortIndex == photo.sortIndex && Objects.equals(this.id, photo.id) && Objects.equals(this.memoryId, photo.memoryId)
                    && Objects.equals(this.path, photo.path)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.id, this.memoryId, this.path, this.sortIndex};
    }

    /**
     * With sortIndex 2 and all three strings null, the result is 2*29791 = 59582.
     */
    private static int hash(int intValue, Object first, Object second, Object third) {
        return (((((intValue * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
