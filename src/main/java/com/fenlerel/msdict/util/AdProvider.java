package com.fenlerel.msdict.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.monetization.NativeAdManager;
import com.fenlerel.msdict.viewer.DictionaryUrls;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Ad views for the article pane. Where no ad comes, the app's own house banner is shown.
 */
public class AdProvider {

    private static final AdProvider instance = new AdProvider();

    public static AdProvider getInstance() {
        return instance;
    }

    /**
     * A native ad from the dictionary's native ad unit, in a frame of the given size in pixels.
     */
    public View createNativeAd(final Context context, int width, int height) {
        final FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        new AdLoader.Builder(context, DictionaryManager.getInstance(context).getNativeAd())
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        NativeAdManager.getInstance().setContentAd(ad);
                        TextView text = new TextView(context);
                        text.setText(ad.getHeadline() + "\n" + ad.getBody());
                        frame.removeAllViews();
                        frame.addView(text);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        frame.removeAllViews();
                        frame.addView(createHouseBanner(context));
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
        return frame;
    }

    /**
     * Loads a banner of the given size (dp) into the container.
     *
     * @param keepLoaded     leave a container that already holds an ad as it is
     * @param placeholder    shown until the ad answers; may be null
     * @param listener       also told the ad's events; may be null
     * @param useHouseBanner on no fill the house banner takes the ad's place, else the container is
     *                       emptied
     */
    public static void loadBannerAd(boolean keepLoaded, final ViewGroup container, View placeholder,
                                    final AdListener listener, final Context context, int width, int height,
                                    String adUnitId, final boolean useHouseBanner) {
        if (keepLoaded && container.getChildCount() > 0) {
            return;
        }
        final AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(new AdSize(width, height));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.removeAllViews();
                container.addView(adView);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.removeAllViews();
                if (useHouseBanner) {
                    container.addView(createHouseBanner(context));
                }
                if (listener != null) {
                    listener.onAdFailedToLoad(errorCode);
                }
            }
        });
        container.removeAllViews();
        if (placeholder != null) {
            container.addView(placeholder);
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The app's own banner: it leads to the vendor's dictionaries.
     */
    public static View createHouseBanner(final Context context) {
        ImageView banner = new ImageView(context);
        banner.setImageResource(MSDictApp.isTablet() ? R.drawable.ad_banner_tablet : R.drawable.ad_banner_phone);
        banner.setBackgroundColor(Color.parseColor("#b0000000"));
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DictionaryUrls.BASE_URLS[0])));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return banner;
    }
}
