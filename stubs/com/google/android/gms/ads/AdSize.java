/*
 * Stand-in for Google Mobile Ads' AdSize (an ad service that can't be had here). Sizes in dp;
 * -1 is the full width, -2 the automatic height.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}
