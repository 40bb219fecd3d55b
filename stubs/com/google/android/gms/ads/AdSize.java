/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * A banner size in dp.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    /** The height getHeight reports for AUTO_HEIGHT, the blank placeholder's height. */
    private static final int AUTO_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The width in dp as given; FULL_WIDTH stays -1. */
    public int getWidth() {
        return width;
    }

    /** The height in dp; AUTO_HEIGHT is reported as 50. */
    public int getHeight() {
        return height == AUTO_HEIGHT ? AUTO_HEIGHT_DP : height;
    }
}
