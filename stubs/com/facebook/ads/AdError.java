/*
 * Stand-in for Facebook Audience Network's AdError (an ad service that can't be had here).
 */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
