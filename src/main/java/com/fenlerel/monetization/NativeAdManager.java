package com.fenlerel.monetization;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Keeps the AdMob native ads last loaded, for AdActivityAdMob.
 */
public class NativeAdManager {

    private static final NativeAdManager instance = new NativeAdManager();

    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;

    public static NativeAdManager getInstance() {
        return instance;
    }

    public synchronized void setAppInstallAd(NativeAppInstallAd ad) {
        appInstallAd = ad;
    }

    public synchronized void setContentAd(NativeContentAd ad) {
        contentAd = ad;
    }

    public synchronized NativeContentAd getContentAd() {
        return contentAd;
    }
}
