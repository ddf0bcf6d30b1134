/*
 * Holds one immutable link from a memory id to an entity kind and key, with equality and hashing
 * over those three strings and a text form from MemoryEntityBrowser.Route.describe.
 */
package com.qualezo.fragio;

import java.util.Objects;

final class LegacyRelation {
    private final String key;
    private final String kind;
    private final String memoryId;

    LegacyRelation(String memoryId, String kind, String key) {
        this.memoryId = memoryId;
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final String toString() {
        // Names must match the order in fieldsAsObjects.
        return MemoryEntityBrowser.Route.describe(fieldsAsObjects(), LegacyRelation.class, "memoryId;kind;key");
    }

    @Override
    public final int hashCode() {
        return hash(this.memoryId, this.kind, this.key);
    }

    @Override
    public final boolean equals(Object obj) {
        // Each of the three strings is compared with Objects.equals, so a relation with all nulls
        // equals another with all nulls.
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
        if (obj instanceof LegacyRelation) {
            LegacyRelation relation = (LegacyRelation) obj;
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

    /**
     * With no primitive seed, all three strings null give 0; with only key set, the result is just
     * key.hashCode().
     */
    private static int hash(Object first, Object second, Object third) {
        return (((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
