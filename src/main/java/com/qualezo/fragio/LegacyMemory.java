/*
 * Holds one immutable memory row: id, date string, text, creation and update times, a sort
 * position, a blurred flag and a mood string. All eight fields take part in equality and the hash,
 * and the text form is built by MemoryEntityBrowser.Route.describe from the values and a matching
 * name list.
 */
package com.qualezo.fragio;

import java.util.Objects;

final class LegacyMemory {
    private final boolean blurred;
    private final String content;
    private final long created;
    private final String date;
    private final String id;
    private final String mood;
    private final int sortIndex;
    private final long updated;

    LegacyMemory(String id, String date, String content, long created, int sortIndex, boolean blurred, String mood, long updated) {
        this.id = id;
        this.date = date;
        this.content = content;
        this.created = created;
        this.sortIndex = sortIndex;
        this.blurred = blurred;
        this.mood = mood;
        this.updated = updated;
    }

    @Override
    public final String toString() {
        // The eight names must stay in the same order as fieldsAsObjects; a new field needs adding
        // here, there, in recordEquals and in hash.
        return MemoryEntityBrowser.Route.describe(fieldsAsObjects(), LegacyMemory.class, "id;date;content;created;sortIndex;blurred;mood;updated");
    }

    @Override
    public final int hashCode() {
        // The hash takes the primitives first, unlike the constructor order. That is harmless as
        // long as it covers the same fields that recordEquals compares, which keeps equal objects
        // at equal hashes.
        return hash(this.blurred, this.sortIndex, this.created, this.updated, this.id, this.date,
                this.content, this.mood);
    }

    @Override
    public final boolean equals(Object obj) {
        // Any difference in the flag, the sort index, either time or the four strings gives false,
        // as does null or another type.
        return recordEquals(obj);
    }

    public String id() {
        return this.id;
    }

    public String date() {
        return this.date;
    }

    public String content() {
        return this.content;
    }

    public long created() {
        return this.created;
    }

    public int sortIndex() {
        return this.sortIndex;
    }

    public boolean blurred() {
        return this.blurred;
    }

    public String mood() {
        return this.mood;
    }

    public long updated() {
        return this.updated;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof LegacyMemory) {
            LegacyMemory memory = (LegacyMemory) obj;
            if (this.blurred == memory.blurred && this.sortIndex == memory.sortIndex && this.created == memory.created
                    && this.updated == memory.updated && Objects.equals(this.id, memory.id) && Objects.equals(this.date, memory.date)
                    && Objects.equals(this.content, memory.content) && Objects.equals(this.mood, memory.mood)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.id, this.date, this.content, this.created, this.sortIndex, this.blurred, this.mood, this.updated};
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so the flag always adds a nonzero
     * start. Each later value is weighted by a falling power of 31, and overflow wraps.
     */
    private static int hash(boolean flag, int intValue, long firstLong, long secondLong, Object first, Object second, Object third, Object fourth) {
        return (((((((((((((Boolean.hashCode(flag) * 31) + intValue) * 31) + Long.hashCode(firstLong)) * 31) + Long.hashCode(secondLong)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
