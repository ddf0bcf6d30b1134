/*
 * Checks the blur on tiny pixel arrays; the expected values show each channel averaged separately
 * over five samples.
 */
package com.qualezo.fragio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CardBlurPixelsTest {
    private static final int W = 0xFFFFFFFF, B = 0xFF000000, T = 0x00000000;

    @Test
    public void rowBlurAveragesFiveTapsRepeatingTheEdges() {
        int[] pixels = { W, B, B, B, T };
        CardBlurPixels.apply(pixels, new int[5], 5, 1);
        // Column 0 samples 0,0,0,1,2; column 4 samples 2,3,4,4,4.
        assertArrayEquals(new int[] { 0xFF999999, 0xFF666666, 0xCC333333, 0x99000000, 0x66000000 }, pixels);
    }

    @Test
    public void columnBlurAveragesDownEachColumn() {
        // A 2×5 image whose rows are W, B, B, B, T, so each column matches the row test turned on
        // its side.
        int[] pixels = { W, W, B, B, B, B, B, B, T, T };
        CardBlurPixels.apply(pixels, new int[10], 2, 5);
        assertArrayEquals(new int[] { 0xFF999999, 0xFF999999, 0xFF666666, 0xFF666666, 0xCC333333, 0xCC333333,
                0x99000000, 0x99000000, 0x66000000, 0x66000000 }, pixels);
    }
}
