/*
 * Stand-in for the InMobi 3.x SDK's ad request (an ad service that can't be had here).
 */
package com.inmobi.androidsdk;

public class IMAdRequest {
    public enum ErrorCode {
        NO_FILL
    }
}
