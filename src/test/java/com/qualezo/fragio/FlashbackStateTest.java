/*
 * Walks FlashbackState through its steps. claimSave succeeds once, only after both covered and
 * loaded, in either order. arrived reports true only once and is remembered by hasArrived. end
 * makes the run inactive and blocks any save or arrival not yet taken.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlashbackStateTest {
    @Test
    public void saveIsClaimedOnceAfterCoverAndLoadThenArrivesOnce() {
        FlashbackState state = new FlashbackState();
        assertFalse(state.arrived());
        state.loaded();
        // Loaded alone is not enough; the cover must also be in place.
        assertFalse(state.claimSave());
        state.covered();
        assertTrue(state.claimSave());
        assertFalse(state.claimSave());
        assertFalse(state.hasArrived());
        assertTrue(state.arrived());
        // The second call is false, so arrival work runs once.
        assertFalse(state.arrived());
        assertTrue(state.hasArrived());
        state.end();
        assertFalse(state.isActive());
        assertTrue(state.hasArrived());
    }

    @Test
    public void anEndedRunRefusesEveryStep() {
        FlashbackState state = new FlashbackState();
        state.covered();
        state.end();
        // loaded after end does not revive the run.
        state.loaded();
        assertFalse(state.claimSave());
        FlashbackState claimed = new FlashbackState();
        claimed.covered();
        claimed.loaded();
        assertTrue(claimed.claimSave());
        claimed.end();
        // end came after the save was claimed but before arrival, so arrival is refused.
        assertFalse(claimed.arrived());
        assertFalse(claimed.hasArrived());
    }
}
