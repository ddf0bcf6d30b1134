/*
 * Swaps the composer text between a general draft, kept while no memory is active, and one draft
 * per memory id, so switching targets restores what was typed for each.
 */
package com.qualezo.fragio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** Keeps one in-progress comment draft per memory, including the unowned compose slot. */
public final class CommentComposerState {
    private String activeId;
    private final Map<String, String> drafts = new HashMap<>();
    private String memoryDraft = "";

    @Nullable
    public String activeId() {
        return activeId;
    }

    /**
     * Saves the outgoing text under the current target, then returns the new memory's stored draft
     * or an empty string. Example: entering "a" with "hi" typed and nothing active stores "hi" as
     * the general draft and returns "".
     */
    @NonNull
    public String enter(@NonNull String memoryId, @Nullable String currentText) {
        if (activeId == null) {
            memoryDraft = currentText;
        } else {
            drafts.put(activeId, currentText);
        }
        activeId = memoryId;
        return drafts.getOrDefault(memoryId, "");
    }

    /**
     * Stores the text for the active memory and returns the general draft; with none active the
     * text comes back unchanged.
     */
    public String leave(@Nullable String currentText) {
        if (activeId == null) {
            return currentText;
        }
        drafts.put(activeId, currentText);
        activeId = null;
        return memoryDraft;
    }

    /**
     * Drops the sent memory's draft but leaves it active.
     */
    public void didSend() {
        if (activeId != null) {
            drafts.remove(activeId);
        }
    }

    public void forget(@NonNull String memoryId) {
        drafts.remove(memoryId);
    }
}
