/*
 * Stand-in for the vendor's analytics wrapper (com.fenlerel.monetization.Analytics, over an
 * analytics service that can't be had here). Events are written to Logcat under the tag "Analytics".
 * The context may be null (callers log after their fragment is detached).
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(Context context, String event, String value) {
        Log.i(TAG, event + ": " + value);
    }

    public static void logIntentAction(Context context, String action) {
        Log.i(TAG, "Intent_Action: " + action);
    }

    public static void logShown(Context context, String type) {
        Log.i(TAG, "Notification_Shown: " + type);
    }

    public static void logSkipped(Context context, String type, String reason) {
        Log.i(TAG, "Notification_Skipped: " + type + ", " + reason);
    }
}
