/*
 * Treats a photo as a screenshot when its file name or album contains an English or Chinese
 * screenshot keyword, ignoring case.
 */
package com.qualezo.fragio;

import java.util.Locale;

/** Pure selection policy kept independent of Android's content provider. */
public final class FlashbackPhotoPolicy {
    private FlashbackPhotoPolicy() {}

    public static boolean isScreenshot(String displayName, String album) {
        // Null parts become empty. The joining space lets a keyword span both parts, e.g. name
        // "screen" and album "shot".
        String label = ((displayName == null ? "" : displayName) + " "
                + (album == null ? "" : album)).toLowerCase(Locale.ROOT);
        return label.contains("screenshot")
                || label.contains("screen_shot")
                || label.contains("screen-shot")
                || label.contains("screen shot")
                || label.contains("截屏")
                || label.contains("截图");
    }
}
