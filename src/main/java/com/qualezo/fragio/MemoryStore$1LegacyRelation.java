package com.qualezo.fragio;

import com.android.tools.r8.RecordTag;

import java.util.Objects;

/**
 * Immutable link between a memory and an entity identified by kind and key. Equality is purely on
 * these three Strings, so duplicate links compare equal and collapse in a HashSet.
 */
final class MemoryStore$1LegacyRelation extends RecordTag {
    private final String key;
    private final String kind;
    private final String memoryId;

    /**
     * The parameter order is memoryId, kind, key, which is not the field declaration order.
     */
    MemoryStore$1LegacyRelation(String memoryId, String kind, String key) {
        this.memoryId = memoryId;
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final String toString() {
        return MemoryEntityBrowser$Route$$ExternalSyntheticRecord0.m(fieldsAsObjects(), MemoryStore$1LegacyRelation.class, "memoryId;kind;key");
    }

    @Override
    public final int hashCode() {
        // The hash arguments follow the constructor order, matching equals.
        return MemoryStore$1LegacyRelation$$ExternalSyntheticRecord0.m(this.memoryId, this.kind, this.key);
    }

    @Override
    public final boolean equals(Object obj) {
        return recordEquals(obj);
    }

    public String memoryId() {
        return this.memoryId;
    }

    public String kind() {
        return this.kind;
    }

    public String key() {
        return this.key;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof MemoryStore$1LegacyRelation) {
            MemoryStore$1LegacyRelation relation = (MemoryStore$1LegacyRelation) obj;
            if (Objects.equals(this.memoryId, relation.memoryId) && Objects.equals(this.kind, relation.kind)
                    && Objects.equals(this.key, relation.key)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.memoryId, this.kind, this.key};
    }
}
