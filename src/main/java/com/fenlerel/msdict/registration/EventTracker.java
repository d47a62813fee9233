package com.fenlerel.msdict.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Calendar;

/**
 * The install's registration record: the product it belongs to, the day the app was first set up
 * and whether the licence is registered (a key the licence server accepted, or the premium purchase
 * found through billing). The install day and the registration live in the "registration"
 * preferences; days are numbered from the epoch by the local calendar.
 */
public class EventTracker {

    public interface Listener {
        void onReady();
    }

    /**
     * Called once, when init has created the tracker.
     */
    public static Listener listener;

    private static final long MILLI_DAY = 24L * 3600L * 1000L;
    private static final String PREFERENCES = "registration";
    private static final String KEY_INSTALL_DAY = "install-day";
    private static final String KEY_REGISTERED = "registered";

    private static EventTracker instance;

    private final Context context;
    final String registrationName;
    final short productId;
    final short subProductId;
    final short platform;

    private EventTracker(Context context, String registrationName, short productId, short subProductId,
                         short platform) {
        this.context = context;
        this.registrationName = registrationName;
        this.productId = productId;
        this.subProductId = subProductId;
        this.platform = platform;
    }

    /**
     * Null until init has run.
     */
    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Creates the tracker once; the first run records today as the install day.
     */
    public static void init(Context context, String registrationName, short productId, short subProductId,
                            short platform) {
        synchronized (EventTracker.class) {
            if (instance != null) {
                return;
            }
            EventTracker tracker = new EventTracker(context.getApplicationContext(), registrationName,
                    productId, subProductId, platform);
            SharedPreferences preferences = tracker.getPreferences();
            if (!preferences.contains(KEY_INSTALL_DAY)) {
                preferences.edit().putInt(KEY_INSTALL_DAY, currentDay()).commit();
            }
            instance = tracker;
        }
        Listener ready = listener;
        listener = null;
        if (ready != null) {
            ready.onReady();
        }
    }

    /**
     * Today as days since 1970-01-01 by the local calendar.
     */
    public static int currentDay() {
        Calendar now = Calendar.getInstance();
        long localTime = now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
        return (int) (localTime / MILLI_DAY);
    }

    public int getInstallDay() {
        return getPreferences().getInt(KEY_INSTALL_DAY, currentDay());
    }

    /**
     * Days since the install day: 0 on that day.
     */
    public int getDayIndex() {
        return currentDay() - getInstallDay();
    }

    public boolean isRegistered() {
        return getPreferences().getBoolean(KEY_REGISTERED, false) || BillingManager.isPremiumPurchased(context);
    }

    /**
     * The dictionary has no use without registration, and it is not registered yet.
     */
    public boolean isRegistrationRequired() {
        return DictionaryManager.getInstance(context).requiresRegistration() && !isRegistered();
    }

    /**
     * A key that came with the install, to register without asking; null, since none ships with
     * this app.
     */
    public String getPredefinedKey() {
        return null;
    }

    /**
     * Asks billing for the purchases of a product type ("inapp"); the premium purchase registers the
     * install.
     */
    public void queryPurchases(String type) {
        if ("inapp".equals(type) && BillingManager.isPremiumPurchased(context)) {
            setRegistered();
        }
    }

    void setRegistered() {
        getPreferences().edit().putBoolean(KEY_REGISTERED, true).commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
