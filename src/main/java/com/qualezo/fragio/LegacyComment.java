/*
 * Holds one immutable comment row: an id, the id of the memory it belongs to, its text and a
 * creation time. Value equality and the hash both cover all four fields, and the text form comes
 * from MemoryEntityBrowser.Route.describe, fed the values and a matching list of names.
 */
package com.qualezo.fragio;

import java.util.Objects;

final class LegacyComment {
    private final String content;
    private final long created;
    private final String id;
    private final String memoryId;

    LegacyComment(String id, String memoryId, String content, long created) {
        this.id = id;
        this.memoryId = memoryId;
        this.content = content;
        this.created = created;
    }

    @Override
    public final String toString() {
        // The semicolon-separated names must stay in the same order as fieldsAsObjects. Adding a
        // field means updating both, plus recordEquals and hash, so that equality and hashing keep
        // covering the same fields.
        return MemoryEntityBrowser.Route.describe(fieldsAsObjects(), LegacyComment.class, "id;memoryId;content;created");
    }

    @Override
    public final int hashCode() {
        return hash(this.created, this.id, this.memoryId, this.content);
    }

    @Override
    public final boolean equals(Object obj) {
        // Because the class is final, only another LegacyComment can match. Null or any other type
        // gives false, and two null strings count as equal.
        return recordEquals(obj);
    }

    public String id() {
        return this.id;
    }

    public String memoryId() {
        return this.memoryId;
    }

    public String content() {
        return this.content;
    }

    public long created() {
        return this.created;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof LegacyComment) {
            LegacyComment comment = (LegacyComment) obj;
            if (this.created == comment.created && Objects.equals(this.id, comment.id)
                    && Objects.equals(this.memoryId, comment.memoryId) && Objects.equals(this.content, comment.content)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.id, this.memoryId, this.content, this.created};
    }

    /**
     * With created 5 and all three strings null, the result is 5*31*31*31 = 148955; int arithmetic
     * wraps silently on overflow.
     */
    private static int hash(long longValue, Object first, Object second, Object third) {
        return (((((Long.hashCode(longValue) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
