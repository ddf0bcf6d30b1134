/*
 * A mutable to-do record with content text, an active or done status, creation and update times in
 * epoch milliseconds, an order position and an optional group title.
 */
package com.qualezo.fragio;

import java.util.UUID;

public final class TodoRecord {
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_DONE = "done";
    public static final String DEFAULT_GROUP_TITLE = "Inbox";

    public final String id;
    public String content = "";
    public String status = STATUS_ACTIVE;
    public final long createTime;
    public long updateTime;
    public int orderIndex = 0;
    public String groupTitle;

    public TodoRecord(String id, String content, String status, long createTime, long updateTime, int orderIndex, String groupTitle) {
        this.id = id;
        this.content = content;
        this.status = status;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.orderIndex = orderIndex;
        this.groupTitle = groupTitle;
    }

    /**
     * Creates an active record with a random id and a null groupTitle; the two times come from
     * separate clock reads, so they can differ slightly.
     */
    public TodoRecord(String content, int orderIndex) {
        this(UUID.randomUUID().toString(), content, STATUS_ACTIVE,
                System.currentTimeMillis(), System.currentTimeMillis(), orderIndex, null);
    }

    /**
     * Any status other than exactly "done", null included, counts as not done.
     */
    public boolean isDone() {
        return STATUS_DONE.equals(status);
    }
}
