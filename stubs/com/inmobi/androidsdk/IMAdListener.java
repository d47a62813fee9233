/*
 * Stand-in for the InMobi 3.x SDK's banner listener (an ad service that can't be had here). The
 * stand-in view only ever calls onAdRequestFailed.
 */
package com.inmobi.androidsdk;

public interface IMAdListener {
    void onAdRequestCompleted(IMAdView view);

    void onAdRequestFailed(IMAdView view, IMAdRequest.ErrorCode errorCode);

    void onShowAdScreen(IMAdView view);

    void onDismissAdScreen(IMAdView view);

    void onLeaveApplication(IMAdView view);
}
