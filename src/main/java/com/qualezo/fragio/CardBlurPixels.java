/*
 * Blurs packed ARGB pixels in place with a five-pixel box average, first along rows into scratch,
 * then along columns back into pixels. Both arrays need at least width × height entries, and
 * scratch is overwritten. Samples past an edge repeat the nearest border pixel.
 */
package com.qualezo.fragio;

import androidx.annotation.NonNull;

public final class CardBlurPixels {
    private CardBlurPixels() {
    }

    public static void apply(@NonNull int[] pixels, @NonNull int[] scratch, int width, int height) {
        pass(pixels, scratch, width, height, true);
        pass(scratch, pixels, width, height, false);
    }

    private static void pass(@NonNull int[] source, @NonNull int[] target,
                             int width, int height, boolean horizontal) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                for (int offset = -2; offset <= 2; offset++) {
                    int sampleX = horizontal ? Math.max(0, Math.min(width - 1, x + offset)) : x;
                    int sampleY = horizontal ? y : Math.max(0, Math.min(height - 1, y + offset));
                    int color = source[sampleY * width + sampleX];
                    // Alpha uses an unsigned shift so an opaque pixel counts 255, not a negative
                    // value; each channel is averaged on its own and truncated, e.g. sums
                    // 255+255+255+0+0 give 153.
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                target[y * width + x] = ((a / 5) << 24) | ((r / 5) << 16)
                        | ((g / 5) << 8) | (b / 5);
            }
        }
    }
}
