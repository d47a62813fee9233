package com.fenlerel.msdict.utils;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class AdsManager {

    private static final AdsManager instance = new AdsManager();

    public static AdsManager getInstance() {
        return instance;
    }

    /**
     * Ads show as long as the user is not premium and the dictionary's edition carries ads.
     */
    public static boolean isAdsEnabled(Context context) {
        return !MSDictApp.isProUser(context) && !DictionaryManager.getInstance(context).isAdFree();
    }

    /**
     * Asks for a new round of list ads, while ads are shown.
     */
    public void refresh(Activity activity) {
        if (isAdsEnabled(activity)) {
            AdManager.getInstance().refresh(activity);
        }
    }
}
