/*
 * Stand-in for Facebook Audience Network's AdListener (an ad service that can't be had here). The
 * stand-in NativeAd only ever calls onError.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
