/*
 * Holds one immutable entity row: a kind, a key, a name, an info string and a creation time.
 * Equality and the hash use all five fields, and the text form passes the values and their names
 * to MemoryEntityBrowser.Route.describe.
 */
package com.qualezo.fragio;

import java.util.Objects;

final class LegacyEntity {
    private final long created;
    private final String info;
    private final String key;
    private final String kind;
    private final String name;

    LegacyEntity(String kind, String key, String name, String info, long created) {
        this.kind = kind;
        this.key = key;
        this.name = name;
        this.info = info;
        this.created = created;
    }

    @Override
    public final String toString() {
        // Names are listed in the order of fieldsAsObjects; keep the two aligned when fields
        // change, and update recordEquals and hash too.
        return MemoryEntityBrowser.Route.describe(fieldsAsObjects(), LegacyEntity.class, "kind;key;name;info;created");
    }

    @Override
    public final int hashCode() {
        return hash(this.created, this.kind, this.key, this.name, this.info);
    }

    @Override
    public final boolean equals(Object obj) {
        // Null, another type, or any field differing gives false; strings are compared with
        // Objects.equals, so null matches null.
        return recordEquals(obj);
    }

    public String kind() {
        return this.kind;
    }

    public String key() {
        return this.key;
    }

    public String name() {
        return this.name;
    }

    public String info() {
        return this.info;
    }

    public long created() {
        return this.created;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof LegacyEntity) {
            LegacyEntity entity = (LegacyEntity) obj;
            if (this.created == entity.created && Objects.equals(this.kind, entity.kind) && Objects.equals(this.key, entity.key)
                    && Objects.equals(this.name, entity.name) && Objects.equals(this.info, entity.info)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.kind, this.key, this.name, this.info, this.created};
    }

    /**
     * Long.hashCode folds the two 32-bit halves of created together. With created 1 and all four
     * strings null, the result is 31^4 = 923521.
     */
    private static int hash(long longValue, Object first, Object second, Object third, Object fourth) {
        return (((((((Long.hashCode(longValue) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
