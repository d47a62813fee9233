package com.fenlerel.msdict.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlerel.msdict.util.AdProvider;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The ads in the search list. Each round of ads has its own tag; a list row keeps its ad view only
 * while the tag is current.
 */
public class AdManager {

    public interface AdListener {
        void onAdsChanged(Context context);

        void onAdLoaded(Context context, String zone, String tag, Bitmap bitmap, int height);
    }

    private static final AdManager instance = new AdManager();

    /**
     * Held weakly, since listeners never remove themselves.
     */
    private final Set<AdListener> listeners = Collections.newSetFromMap(new WeakHashMap<AdListener, Boolean>());
    private int round;

    public static AdManager getInstance() {
        return instance;
    }

    public synchronized void addListener(AdListener listener) {
        listeners.add(listener);
    }

    public synchronized String getAdTag(Context context) {
        return "ad-" + round;
    }

    /**
     * A banner of the given size in dp; without an ad, the house banner takes its place.
     */
    public View createAdView(final Context context, int width, final int height) {
        final String zone = DictionaryManager.getInstance(context).getAdUnit();
        final String tag = getAdTag(context);
        FrameLayout frame = new FrameLayout(context);
        AdProvider.loadBannerAd(false, frame, null, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                for (AdListener listener : getListeners()) {
                    listener.onAdLoaded(context, zone, tag, null, height);
                }
            }
        }, context, width, height, zone, true);
        return frame;
    }

    /**
     * Starts a new round: every list drops its ad views.
     */
    public void refresh(Context context) {
        synchronized (this) {
            round++;
        }
        for (AdListener listener : getListeners()) {
            listener.onAdsChanged(context);
        }
    }

    private synchronized AdListener[] getListeners() {
        return listeners.toArray(new AdListener[0]);
    }
}
