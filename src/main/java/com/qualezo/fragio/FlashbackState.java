package com.qualezo.fragio;

/**
 * One-way flags for a single flashback run. After end() every transition is refused, but
 * hasArrived still reports the last value.
 */
public final class FlashbackState {
    private boolean active = true;
    private boolean covered;
    private boolean loaded;
    private boolean saving;
    private boolean arrived;

    public boolean isActive() {
        return active;
    }

    public void covered() {
        if (active) covered = true;
    }

    public void loaded() {
        if (active) loaded = true;
    }

    // Grants the save at most once, and only after both covered and loaded.
    public boolean claimSave() {
        if (active && covered && loaded && !saving) {
            saving = true;
            return true;
        }
        return false;
    }

    // Returns true exactly once after a save has been claimed.
    public boolean arrived() {
        if (active && saving && !arrived) {
            arrived = true;
            return true;
        }
        return false;
    }

    public boolean hasArrived() {
        return arrived;
    }

    public void end() {
        active = false;
    }
}
