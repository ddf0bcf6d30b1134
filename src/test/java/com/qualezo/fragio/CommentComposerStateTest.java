/*
 * Checks how CommentComposerState swaps drafts between one compose slot and per-memory slots. The
 * text passed to enter or leave is saved into the slot being left, and the slot being entered
 * returns its saved draft ("" when it has none).
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommentComposerStateTest {
    @Test
    public void draftsFollowTheActiveMemoryAndTheComposeSlotReturns() {
        CommentComposerState state = new CommentComposerState();
        assertNull(state.activeId());
        // With no memory active, leave stores "typed" in the compose slot and returns that same
        // slot, so the text comes straight back.
        assertEquals("typed", state.leave("typed"));
        assertEquals("", state.enter("m1", "memory text"));
        assertEquals("m1", state.activeId());
        assertEquals("", state.enter("m2", "for m1"));
        assertEquals("for m1", state.enter("m1", "for m2"));
        // leave files "m1 again" under m1 and hands back the compose draft saved by the first
        // enter.
        assertEquals("memory text", state.leave("m1 again"));
        assertNull(state.activeId());
        assertEquals("m1 again", state.enter("m1", "second compose"));
        assertEquals("for m2", state.enter("m2", "m1 final"));
        assertEquals("second compose", state.leave("x"));
    }

    @Test
    public void forgettingDropsOnlyThatMemorysDraft() {
        CommentComposerState state = new CommentComposerState();
        state.enter("m1", "");
        state.enter("m2", "for m1");
        state.enter("m3", "for m2");
        state.forget("m1");
        // m1's draft was dropped, so "" comes back; m2 and m3 keep theirs.
        assertEquals("", state.enter("m1", "for m3"));
        assertEquals("for m2", state.enter("m2", ""));
        assertEquals("for m3", state.enter("m3", ""));
    }
}
