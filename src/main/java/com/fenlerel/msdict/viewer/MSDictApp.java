package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.utils.NetworkUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;

import java.util.Calendar;
import java.util.Random;

/**
 * The application: app-wide preferences, the headword typeface, the dialog theme, the edition
 * and premium flags, and the app's billing listener.
 */
public class MSDictApp extends Application {

    /**
     * True once billing has verified a purchase or a licence was registered; also restored from
     * the "isPremium" preference at start.
     */
    public static boolean premium = false;

    /**
     * True once billing has answered the purchase query.
     */
    public static boolean billingReady = false;

    public static boolean promoShown = false;
    public static int articleCount = 0;
    public static int interstitialCounter = 0;
    public static final boolean debugMode = false;

    private static MSDictApp instance = null;
    private static Typeface typeface = null;
    private static int resumedActivities = 0;

    /**
     * Implemented by the activities that show the app's fragments: a fragment hands them a URL
     * (msdict:, dictionary, bookmark folder or TOC link) to show.
     */
    public interface ViewerHost {
        void onFragmentShown(Fragment fragment, String url);
    }

    /**
     * A seeded pick of a dictionary and one of its entries. DictionaryManager.runTask calls
     * run(manager) on the UI thread once the dictionaries are loaded; execute() makes the pick
     * into articleUrl ("<dictionary path>?idx=<n>", null when there is none). Subclasses call
     * super.execute() first and then read articleUrl.
     */
    public static class BaseTask {
        /**
         * How far the current pick has moved on: isValid advances it when it rejects a
         * candidate, so a retry with the same seed gives the next candidate, and sets it back to
         * 0 once a candidate is accepted.
         */
        public static int counter = 0;

        protected String articleUrl = null;

        private final DictionaryInfo[] dictionaries;
        private final Random random;
        private DictionaryManager manager;

        public BaseTask(DictionaryInfo[] dictionaries, Random random) {
            this.dictionaries = dictionaries;
            this.random = random;
        }

        /**
         * The seed of a calendar day: the same for every time of that day.
         */
        public static long seedFor(Calendar date) {
            return date.get(Calendar.YEAR) * 10000L
                    + (date.get(Calendar.MONTH) + 1) * 100
                    + date.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * A seed that differs from call to call.
         */
        public static long newSeed() {
            return System.nanoTime();
        }

        /**
         * True if the URL can be opened: it is not null and its dictionary is not premium-only
         * while the full version is missing.
         */
        public static boolean isValid(String url, Context context) {
            boolean valid = (url != null) && (context != null);
            if (valid) {
                DictionaryInfo[] dicts = DictionaryManager.getInstance(context).getDictionaries();
                for (int i = 0; dicts != null && i < dicts.length; i++) {
                    if (url.startsWith(dicts[i].getPath() + "?")
                            && dicts[i].requiresPremium() && !isFullVersion()) {
                        valid = false;
                    }
                }
            }
            if (valid) {
                counter = 0;
            } else {
                counter++;
            }
            return valid;
        }

        public DictionaryManager getLoader() {
            return manager;
        }

        /**
         * Called by DictionaryManager.runTask.
         */
        public final void run(DictionaryManager manager) {
            this.manager = manager;
            execute();
        }

        public void execute() {
            articleUrl = null;
            if ((manager == null) || (dictionaries == null) || (dictionaries.length == 0)) {
                return;
            }
            DictionaryInfo info = dictionaries[(random.nextInt(dictionaries.length) + counter)
                    % dictionaries.length];
            int count = manager.getEntryCount(info.getPath());
            if (count <= 0) {
                return;
            }
            QueryBuilder qb = new QueryBuilder();
            qb.setType((byte) 1);
            qb.setPosition((random.nextInt(count) + counter) % count);
            articleUrl = info.getPath() + "?" + qb.toString();
        }
    }

    private final BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchasesVerified() {
            billingReady = true;
            MSDictApp.premium = true;
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.onPurchaseChecked();
            }
        }

        @Override
        public void onPurchasesFailed() {
            billingReady = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        premium = getPreferences(this).getBoolean("isPremium", false);
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
        BillingManager.getInstance().setup(this, billingListener);
    }

    public static Context getApp(Context context) {
        return context.getApplicationContext();
    }

    /**
     * The app's shared preferences (settings, bookmarks, history, premium state).
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The typeface of headwords.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * A context with the app's theme, for dialogs built with AlertDialog.Builder and the views
     * inflated into them.
     */
    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.Theme_MSDict);
    }

    /**
     * The path of the dictionary opened last (the preference "LastOpenDict"); the first
     * dictionary's path when none was opened yet, "" without dictionaries.
     */
    public static String getSelectedDictionaryUrl(Context context) {
        String path = getPreferences(context).getString("LastOpenDict", null);
        if (path == null) {
            DictionaryInfo[] dicts = DictionaryManager.getInstance(context).getDictionaries();
            path = (dicts != null && dicts.length > 0) ? dicts[0].getPath() : "";
        }
        return path;
    }

    /********************************
     *********** Editions ***********
     ********************************/

    private static boolean isVendor(Context context, String name) {
        String vendor = DictionaryManager.getInstance(context).getVendor();
        return (vendor != null) && vendor.equalsIgnoreCase(name);
    }

    public static boolean isCollins(Context context) {
        return isVendor(context, "Collins");
    }

    /**
     * The WordNet edition, whose upgrade removes the ads.
     */
    public static boolean isWordNet(Context context) {
        return isVendor(context, "WordNet");
    }

    /**
     * American Heritage without premium features to sell.
     */
    public static boolean isAhFree(Context context) {
        return isVendor(context, "American Heritage")
                && !DictionaryManager.getInstance(context).hasPremiumFeatures();
    }

    /**
     * American Heritage with premium features (the thesaurus) to sell.
     */
    public static boolean isAhPlus(Context context) {
        return isVendor(context, "American Heritage")
                && DictionaryManager.getInstance(context).hasPremiumFeatures();
    }

    /**
     * The free edition, sold with "go premium".
     */
    public static boolean isFreeVersion(Context context) {
        return DictionaryManager.getInstance(context).isGoPremiumMode();
    }

    public static boolean isArticleBannerMode(Context context) {
        return FirebaseRemoteConfig.getInstance().getBoolean("article_banner_mode");
    }

    public static boolean isTablet() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isFirebaseEnabled(Context context) {
        return NetworkUtils.isConnected(context);
    }

    /********************************
     ******** Premium, licence *******
     ********************************/

    /**
     * True if the user has premium: billing verified it, or a purchase or registered licence
     * stored it.
     */
    public static boolean isProUser(Context context) {
        return premium || getPreferences(context).getBoolean("isPremium", false) || isFullVersion();
    }

    /**
     * True if billing says the full version (which also opens premium-only dictionaries) is
     * bought.
     */
    public static boolean isFullVersion() {
        return (instance != null) && BillingManager.isPremiumPurchased(instance);
    }

    public static boolean isRegistered(Context context) {
        return getPreferences(context).getBoolean("registered", false) || isProUser(context);
    }

    public static boolean isTrialActive(Context context) {
        return LicenseHelper.getInstance(context).getTrialDaysLeft() > 0;
    }

    public static boolean isRedeemed() {
        EventTracker tracker = EventTracker.getInstance();
        return (tracker != null) && tracker.isRegistered();
    }

    public static void loadPrices(Activity activity, BillingManager.BillingListener listener) {
        BillingManager.getInstance().loadPrices(activity, listener);
    }

    public static boolean isAdsRemovedNoticeShown(Context context) {
        return getPreferences(context).getBoolean("ads-removed-notice-shown", false);
    }

    public static void setAdsRemovedNoticeShown(boolean shown, Context context) {
        getPreferences(context).edit().putBoolean("ads-removed-notice-shown", shown).apply();
    }

    public static boolean isBuyShownFromMain(Context context) {
        return getPreferences(context).getBoolean("buy-shown-from-main", false);
    }

    public static boolean canShowRatePrompt() {
        return FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled");
    }

    /********************************
     ********** Foreground **********
     ********************************/

    public static void onActivityResumed() {
        resumedActivities++;
    }

    public static void onActivityPaused() {
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    public static boolean isInForeground() {
        return resumedActivities > 0;
    }
}
