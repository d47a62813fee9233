package com.fenlerel.monetization;

import com.facebook.ads.NativeAd;

/**
 * Keeps the Audience Network ad of the latest ad notification for AdActivityFacebook.
 */
public class AdManager {

    private static final AdManager instance = new AdManager();

    private NativeAd storedAd;

    public static AdManager getInstance() {
        return instance;
    }

    public synchronized void store(NativeAd ad) {
        storedAd = ad;
    }

    public synchronized NativeAd getStoredAd() {
        return storedAd;
    }
}
