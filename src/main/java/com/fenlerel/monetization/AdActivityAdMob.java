package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.fenlerel.msdict.utils.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Shows the AdMob ad of an ad notification (extra AD_NOTIFICATION_TYPE). Without that ad at hand it
 * closes at once.
 */
public class AdActivityAdMob extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeContentAd ad = null;
        if (getIntent().getIntExtra("AD_NOTIFICATION_TYPE", 0) == AdLoader.CONTENT_AD) {
            ad = NativeAdManager.getInstance().getContentAd();
        }
        if (ad == null) {
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setText(ad.getHeadline() + "\n" + ad.getBody());
        setContentView(text);
    }
}
