package com.fenlerel.msdict.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlerel.monetization.NativeAdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an AdMob native ad for an ad notification and hands its text to the listener.
 */
public class AdLoader {

    /**
     * The ad type of a native content ad, as AdActivityAdMob reads it.
     */
    public static final int CONTENT_AD = 1;

    public interface Listener {
        void showAdMobNotification(Context context, String title, String text, Bitmap icon, int adType);

        void onAdNoFill(Context context);
    }

    private final Listener listener;

    public AdLoader(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(final Context context, String placementId) {
        new com.google.android.gms.ads.AdLoader.Builder(context, placementId)
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        NativeAdManager.getInstance().setContentAd(ad);
                        listener.showAdMobNotification(context, String.valueOf(ad.getHeadline()),
                                String.valueOf(ad.getBody()), null, CONTENT_AD);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        listener.onAdNoFill(context);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Blocks until the image is read, so it runs off the UI thread. The image is scaled down to fit
     * maxWidth by maxHeight pixels; null if it can't be read.
     */
    public static Bitmap downloadBitmap(URL url, int maxWidth, int maxHeight) {
        byte[] data;
        try {
            InputStream in = url.openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Halving while the image stays at least as large as the bounds saves memory before scaling.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }
}
