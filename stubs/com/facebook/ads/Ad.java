/*
 * Stand-in for Facebook Audience Network's Ad (com.facebook.android:audience-network-sdk 4.x, an ad
 * service that can't be had here).
 */
package com.facebook.ads;

public interface Ad {
}
