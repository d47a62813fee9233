/*
 * Stand-in for Google Mobile Ads' native content ad (an ad service that can't be had here). The
 * stand-in loaders never deliver one.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();
}
