package com.fenlerel.monetization;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Keeps the AdMob native content ad last loaded, for AdActivityAdMob.
 */
public class NativeAdManager {

    private static final NativeAdManager instance = new NativeAdManager();

    private NativeContentAd contentAd;

    public static NativeAdManager getInstance() {
        return instance;
    }

    /**
     * No screen shows an app-install ad, so none is kept.
     */
    public synchronized void setAppInstallAd(NativeAppInstallAd ad) {
    }

    public synchronized void setContentAd(NativeContentAd ad) {
        contentAd = ad;
    }

    public synchronized NativeContentAd getContentAd() {
        return contentAd;
    }
}
