/*
 * Stand-in for Google Mobile Ads' native app-install ad (an ad service that can't be had here). The
 * stand-in loaders never deliver one.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {
}
