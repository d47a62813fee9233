/*
 * Stand-in for the vendor's billing library (com.fenlerel.billing, a wrapper over Google Play
 * Billing), which can't be had here. It answers as an unpaid install: no purchase, no price, and a
 * purchase request is refused. Only a test's own call to setPurchased may set a purchase; nothing in
 * the app calls it.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingManager {

    /**
     * Billing events. Each host overrides only the ones it needs, so all are no-ops by default.
     */
    public interface BillingListener {
        default void onPricesLoaded() {}
        default void onPricesFailed() {}
        default void onPurchasesVerified() {}
        default void onPurchasesFailed() {}
        default void onPurchaseSucceeded() {}
        default void onPurchaseChecked() {}
        default void onPremiumPurchased() {}
        default void onBillingReady() {}
    }

    private static final BillingManager instance = new BillingManager();
    private static boolean purchased;

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * For tests only: sets or clears the premium purchase.
     */
    public static void setPurchased(boolean value) {
        purchased = value;
    }

    /**
     * Connects the app's listener, which hears at once whether a purchase was found.
     */
    public void setup(Context context, BillingListener listener) {
        if (purchased) {
            listener.onPurchasesVerified();
        } else {
            listener.onPurchasesFailed();
        }
    }

    /**
     * The price list answers on the main thread, later, as the service would; it holds no price.
     */
    public void loadPrices(Activity activity, final BillingListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPricesLoaded();
            }
        });
    }

    /**
     * Null: no market price is known.
     */
    public static String getPrice() {
        return null;
    }

    /**
     * @throws IllegalStateException always: the purchase can't be made
     */
    public static void purchase(Activity activity, boolean consumable, BillingListener listener) {
        throw new IllegalStateException("The purchase could not be completed.");
    }

    public static boolean isBillingAvailable(Context context) {
        return true;
    }

    public static boolean isPremiumPurchased(Context context) {
        return purchased;
    }

    /**
     * No purchase flow is ever started, so no result belongs to billing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
