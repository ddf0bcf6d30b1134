/*
 * Tracks one image load so only the current result is accepted: begin issues a generation number,
 * and complete accepts it only while attached and pending. attach, detach and release invalidate
 * any earlier number. A failed decode stays failed until the next release, so needsImage stops
 * asking for retries.
 */
package com.qualezo.fragio;

public final class PhotoRequestState {
    // Incremented on every reset so results of stale requests can be ignored.
    private int generation;
    private boolean pending;
    private boolean failed;
    private boolean attached;

    public void attach() {
        attached = true;
        release();
    }

    public void detach() {
        attached = false;
        release();
    }

    public void release() {
        generation++;
        pending = false;
        failed = false;
    }

    public boolean needsImage(boolean wantsImage, boolean hasImage) {
        return attached && wantsImage && !hasImage && !pending && !failed;
    }

    public int begin() {
        pending = true;
        return ++generation;
    }

    public boolean complete(int request, boolean wantsImage, boolean decoded) {
        if (!attached || request != generation || !pending) return false;
        pending = false;
        // An image no longer wanted clears pending and returns false without marking a failure.
        if (!wantsImage) return false;
        failed = !decoded;
        return decoded;
    }
}
