package com.qualezo.fragio;

import com.android.tools.r8.RecordTag;

import java.util.Objects;

/**
 * Immutable value for a photo belonging to a memory through memoryId. The position is carried by
 * sortIndex, which is part of equality.
 */
final class MemoryStore$1LegacyPhoto extends RecordTag {
    private final String id;
    private final String memoryId;
    private final String path;
    private final int sortIndex;

    MemoryStore$1LegacyPhoto(String id, String memoryId, String path, int sortIndex) {
        this.id = id;
        this.memoryId = memoryId;
        this.path = path;
        this.sortIndex = sortIndex;
    }

    @Override
    public final String toString() {
        // The label order must track fieldsAsObjects.
        return MemoryEntityBrowser$Route$$ExternalSyntheticRecord0.m(fieldsAsObjects(), MemoryStore$1LegacyPhoto.class, "id;memoryId;path;sortIndex");
    }

    @Override
    public final int hashCode() {
        // sortIndex leads the hash because the helper takes its int first.
        return MemoryStore$1LegacyPhoto$$ExternalSyntheticRecord0.m(this.sortIndex, this.id, this.memoryId, this.path);
    }

    @Override
    public final boolean equals(Object obj) {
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
        if (obj instanceof MemoryStore$1LegacyPhoto) {
            MemoryStore$1LegacyPhoto photo = (MemoryStore$1LegacyPhoto) obj;
            // Null-safe checks on all three Strings, after the int check.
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
}
