/*
 * Checks PhotoRequestState, the bookkeeping that decides when a photo view should start an image
 * load and whether a finished load may be applied.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhotoRequestStateTest {
    @Test
    public void onlyTheLatestRequestWhileAttachedCompletes() {
        PhotoRequestState state = new PhotoRequestState();
        // needsImage is false until attach, and after it only when the first flag is true, the
        // second false and no request is running.
        assertFalse(state.needsImage(true, false));
        state.attach();
        assertTrue(state.needsImage(true, false));
        assertFalse(state.needsImage(false, false));
        assertFalse(state.needsImage(true, true));
        // Each begin hands out a token. Only the latest token completes, and only once; release or
        // detach voids a pending one.
        int first = state.begin();
        assertFalse(state.needsImage(true, false));
        int second = state.begin();
        assertFalse(state.complete(first, true, true));
        assertTrue(state.complete(second, true, true));
        assertFalse("a request completes once", state.complete(second, true, true));

        int stale = state.begin();
        state.release();
        assertFalse(state.complete(stale, true, true));
        int detached = state.begin();
        state.detach();
        assertFalse(state.complete(detached, true, true));
        assertFalse(state.needsImage(true, false));
    }

    @Test
    public void aFailedDecodeBlocksRetriesUntilReleaseButAnUnwantedImageDoesNot() {
        PhotoRequestState state = new PhotoRequestState();
        state.attach();
        // A failed decode, with the last flag false, blocks needsImage until release. An unwanted
        // image, with the middle flag false, isn't applied but leaves needsImage true.
        assertFalse(state.complete(state.begin(), true, false));
        assertFalse(state.needsImage(true, false));
        state.release();
        assertTrue(state.needsImage(true, false));
        assertFalse(state.complete(state.begin(), false, true));
        assertTrue(state.needsImage(true, false));
    }
}
