package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

/**
 * Shows the Audience Network ad of an ad notification. Without that ad at hand it closes at once.
 */
public class AdActivityFacebook extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeAd ad = AdManager.getInstance().getStoredAd();
        if (ad == null) {
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setText(ad.getAdTitle() + "\n" + ad.getAdBody());
        setContentView(text);
    }
}
