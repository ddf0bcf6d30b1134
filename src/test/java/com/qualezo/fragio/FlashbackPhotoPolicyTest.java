/*
 * Pins down which display names and album names count as screenshots. Case, "-" or "_" separators
 * and either field alone are enough, and null fields are allowed.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlashbackPhotoPolicyTest {
    @Test
    public void screenshotsAreRecognisedByNameOrAlbum() {
        assertTrue(FlashbackPhotoPolicy.isScreenshot("Screenshot_2024.png", null));
        assertTrue(FlashbackPhotoPolicy.isScreenshot("IMG_1.jpg", "Screen_Shots"));
        assertTrue(FlashbackPhotoPolicy.isScreenshot("SCREEN-SHOT 1", ""));
        assertTrue(FlashbackPhotoPolicy.isScreenshot("my screen", "shot"));
        // Terms in Chinese script are recognised in the name or in the album.
        assertTrue(FlashbackPhotoPolicy.isScreenshot("截屏2024", null));
        assertTrue(FlashbackPhotoPolicy.isScreenshot(null, "截图"));
        assertFalse(FlashbackPhotoPolicy.isScreenshot("IMG_1.jpg", "Camera"));
        assertFalse(FlashbackPhotoPolicy.isScreenshot(null, null));
        // A space splitting the word is not accepted, unlike the "-" and "_" separators above.
        assertFalse(FlashbackPhotoPolicy.isScreenshot("screens hot", null));
    }
}
