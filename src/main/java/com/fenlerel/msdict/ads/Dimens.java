package com.fenlerel.msdict.ads;

import android.content.res.Resources;

public class Dimens {

    /**
     * Pixels to dp, which ad sizes are given in.
     */
    public static float convert(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
