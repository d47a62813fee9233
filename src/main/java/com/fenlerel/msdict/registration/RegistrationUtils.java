package com.fenlerel.msdict.registration;

import android.content.Context;

import com.fenlerel.msdict.utils.NetworkUtils;

public class RegistrationUtils {

    /**
     * A key can only be sent while the licence server is reachable.
     */
    public static boolean canRegister(Context context) {
        return NetworkUtils.isConnected(context);
    }
}
