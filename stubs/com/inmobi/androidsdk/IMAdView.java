/*
 * Stand-in for the InMobi 3.x SDK's banner view (an ad service that can't be had here). It can be
 * inflated from a layout. Every request ends in "no fill": onAdRequestFailed(NO_FILL) on the main
 * thread, so the app's own fallback banner is shown.
 */
package com.inmobi.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IMAdView extends RelativeLayout {
    private IMAdListener listener;

    public IMAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppId(String appId) {
    }

    public void setIMAdListener(IMAdListener listener) {
        this.listener = listener;
    }

    public void loadNewAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }
}
