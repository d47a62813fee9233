/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms:play-services-ads, an ad
 * service that can't be had here). The stand-in ads only ever call onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdOpened() {}
    public void onAdLoaded() {}
}
