/*
 * Stand-in for Facebook Audience Network's NativeAd (4.x API; an ad service that can't be had
 * here). Every request ends in "no fill": onError(ad, AdError.NO_FILL) on the main thread. Before
 * a load there is no content, so the getters answer null.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {

    /**
     * An ad image; the stand-in never has one.
     */
    public static class Image {
        private Image() {
        }

        public String getUrl() {
            return null;
        }
    }

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }
}
