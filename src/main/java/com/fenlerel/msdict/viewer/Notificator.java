/*
 * Schedules and posts the app's local notifications: word of the day, trial reminders, two kinds
 * of purchase promotion, native ads, and a silent keep-alive type. Alarms set by scheduleAlarm
 * come back to onReceive as broadcasts whose action names a NotificationType. onReceive refreshes
 * remote config, handleIntent shows the matching notification, and every known action ends by
 * rescheduling all types. Eligibility checks take a day number and combine remote config,
 * registration state and the install day held by EventTracker. Per-type state lives in the
 * "preference-notifications" store as date stamps: when each type was last received, which day its
 * alarm was set for, and any postponed trial day.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.AdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AdActivityAdMob;
import com.fenlerel.monetization.AdActivityFacebook;
import com.fenlerel.monetization.AdManager;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.utils.AdLoader;
import com.fenlerel.msdict.utils.AdsManager;
import com.fenlerel.msdict.utils.ScreenUtils;
import com.fenlerel.msdict.utils.NetworkUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;
import com.fenlerel.msdict.viewer.dictionary.info.ProductInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Registered as the alarm target in scheduleAlarm, and passed to AdLoader as its listener so AdMob
 * results come back through showAdMobNotification and onAdNoFill. Instances hold no fields of
 * their own; everything that must outlive one broadcast goes through SharedPreferences.
 */
public class Notificator extends BroadcastReceiver implements AdLoader.Listener {

    /**
     * The constant names double as intent actions through toString(), so renaming one changes the
     * action string, the "-scheduled-for" preference key and the analytics label, and alarms
     * already set under the old name would then arrive as unknown actions.
     */
    private enum NotificationType {Trial, Personal, Bulk, Ad, WOTD, None}

    /**
     * Fetches the Facebook ad's image on a worker thread, then posts the notification back on the
     * thread that created this object.
     */
    private class AdImageThread extends Thread {
        private Context context;
        private com.facebook.ads.NativeAd ad;
        private Handler handler;

        private AdImageThread(Context context, com.facebook.ads.NativeAd ad) {
            this.context = context;
            // The Handler binds to the Looper of the thread running the constructor, not the
            // worker thread, so showFacebookAdNotification runs there after the download.
            handler = new Handler();
            this.ad = ad;
        }

        @Override
        public void run() {
            // May be null when the ad has no image URL or the download gives nothing; the
            // notification is still posted, only without a large icon.
            final Bitmap bitmap = loadBitmap();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showFacebookAdNotification(context, ad, bitmap);
                }
            });
        }

        /**
         * Prefers the icon URL and falls back to the cover image only when no icon URL was found;
         * 100 and 100 are passed as the size arguments of the download.
         */
        private Bitmap loadBitmap() {
            String imageUrl = null;

            if (ad.getAdIcon() != null) {
                imageUrl = ad.getAdIcon().getUrl();
            }

            if (imageUrl == null && ad.getAdCoverImage() != null) {
                imageUrl = ad.getAdCoverImage().getUrl();
            }

            Bitmap bitmap = null;

            if (imageUrl != null) {
                try {
                    bitmap = AdLoader.downloadBitmap(new URL(imageUrl), 100, 100);
                } catch (MalformedURLException e) {
                    // A malformed URL leaves the bitmap null instead of stopping the notification.
                    e.printStackTrace();
                }
            }

            return bitmap;
        }
    }

    /**
     * Downloads the remote-config big picture for a bulk promo on a worker thread, then posts the
     * notification under BULK_JOB_ID on the creating thread. showNotification hands bulk promos
     * here instead of posting them itself.
     */
    private class BigPictureThread extends Thread {
        private Context context;
        private Handler handler;
        private NotificationCompat.Builder builder;
        private CharSequence text;

        private BigPictureThread(Context context, NotificationCompat.Builder builder, CharSequence text) {
            this.context = context;
            this.builder = builder;
            this.text = text;
            // Created in the constructor so it targets the creator's Looper; the builder is
            // changed on the worker thread and built only after addBigPicture has returned.
            handler = new Handler();
        }

        @Override
        public void run() {
            addBigPicture(builder, text);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posted without a tag, unlike the tagged notify in showNotification, so it is
                    // identified by BULK_JOB_ID alone.
                    notificationManager.notify(BULK_JOB_ID, builder.build());
                }
            });
        }

        private void addBigPicture(NotificationCompat.Builder builder, CharSequence text) {
            // An empty config value means no picture: the builder is left unchanged and the plain
            // notification is still posted.
            String imageUrl = FirebaseRemoteConfig.getInstance().getString("bulk_notification_big_picture");

            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }

            // No big picture on API level 18
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            URL url = null;
            try {
                url = new URL(imageUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (url != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                // Limits of 400 by 256 dp, converted to pixels for the current screen.
                int maxWidth = (int) ScreenUtils.dpToPx(400.0F);
                int maxHeight = (int) ScreenUtils.dpToPx(256.0F);
                Bitmap bitmap = AdLoader.downloadBitmap(url, maxWidth, maxHeight);

                // Style and maximum priority are applied only when the download produced a bitmap;
                // otherwise the notification keeps the default style and priority.
                if (bitmap != null) {
                    bigPictureStyle.bigPicture(bitmap);
                    bigPictureStyle.setSummaryText(text);
                    builder.setStyle(bigPictureStyle);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                }
            }
        }
    }

    /**
     * Kept in the default shared preferences, unlike the other keys here, which use the
     * "preference-notifications" store; holds how far the trial reminder sequence has got, from 0
     * to 3.
     */
    private static final String PREF_NOTIFICATION_STATE = "notification-state";
    /**
     * Keys whose values are year-month-day stamps with a zero-based month, written by storeDate
     * and read back by wasReceivedOn.
     */
    private static final String LAST_WORD_DAY_RECEIVED_ON = "last-wotd-received-on";
    private static final String LAST_AD_RECEIVED_ON = "last-ad-received-on";
    private static final String LAST_TRIAL_RECEIVED_ON = "last-trial-received-on";
    private static final String LAST_BULK_RECEIVED_ON = "last-bulk-received-on";
    private static final String LAST_PERSONAL_RECEIVED_ON = "last-personal-received-on";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the delay used when today's slot has passed without the
     * notification being received.
     */
    private static final long DIFF_30_MINUTES = 30L * 60L * 1000L;

    /**
     * Holds a zero-based-month date stamp written by postponeTrial and compared by
     * isTrialPostponedTo.
     */
    private static final String TRIAL_POSTPONE_DATE = "postpone-trial-for";

    /**
     * Each job id is used as the PendingIntent request code in scheduleAlarm, so one type keeps
     * one pending alarm, and as a notification id when posting.
     */
    private static final int TRIAL_JOB_ID = 4;

    private static final int BULK_JOB_ID = 2;

    private static final int AD_JOB_ID = 3;
    private static final int WOTD_JOB_ID = 1;
    private static final int PERSONAL_JOB_ID = 5;
    /**
     * Request code for the keep-alive alarm of type None, which never posts a notification.
     */
    private static final int NONE_JOB_ID = -1;
    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in an int before being widened to long.
     */
    private static final long MILLI_DAY = 24 * 3600 * 1000;

	/**
	 * Runs for each alarm broadcast; the actual work waits for the remote config fetch to
	 * complete.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Config is fetched before anything is shown, so dates, texts and flags use the latest
		// values when the fetch succeeds; on failure the defaults or previously activated values
		// apply.
		final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(R.xml.default_config);
        // Keeps the process alive until the pass below has run.
        final PendingResult result = goAsync();

		config.fetch().addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task task) {
				if (task.isSuccessful()) {
					config.activateFetched();
				}

				handleIntent(context, intent);
				// Called after handleIntent on both success and failure of the fetch, ending the
				// goAsync window in either case.
				result.finish();
			}
		});
	}

    /**
     * Shows at most one notification, chosen by the action, then reschedules every type. The None
     * action matches no branch, so it only triggers the rescheduling.
     */
    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        // Named attempt, but holds the install day that scheduleAlarm put into the alarm intent; 0
        // when the extra is absent.
        int attempt = intent.getIntExtra("INSTALL_DAY", 0);

        // A null or unrecognised action returns before rescheduling, leaving all alarms as they
        // were. For null, every equals call returns false, so it counts as unknown.
        if (isUnknownAction(action)) {
            return;
        }

        // Handle a single notification type if there is one in the intent
        if (action.equals(NotificationType.Bulk.toString())) {
            showBulkPromo(context);
        } else if (action.equals(NotificationType.Trial.toString())) {
            showTrialNotification(context);
        } else if (action.equals(NotificationType.Personal.toString())) {
            showPersonalPromo(context);
        } else if (action.equals(NotificationType.Ad.toString())) {
            handleAdType(context);
        } else if (action.equals(NotificationType.WOTD.toString())) {
            // Exceptions from the word-of-the-day path are caught so the rescheduling below still
            // runs.
            try {
                showWordOfDay(context, Calendar.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Re-schedule all notifications
        scheduleAllNotifications(context, attempt);
    }

    /**
     * Reschedules from outside an alarm. Uses the tracker's install day when one exists; otherwise
     * tries to create it, and failing that assigns the single static EventTracker.listener,
     * replacing any listener set earlier, so scheduling runs once the tracker reports ready.
     */
    public static void rescheduleAll(final Context context) {
        EventTracker tracker = EventTracker.getInstance();

        if (tracker == null) {
            // Any exception while loading dictionaries or creating the tracker is ignored; the
            // null check below then picks the deferred path.
            try {
                // Initialize the internal cache
                initializeDayCache(context);
                tracker = EventTracker.getInstance();
            } catch (Exception ex) {
            }
        }

        if (tracker != null) {
            scheduleAllNotifications(context, tracker.getInstallDay());
        } else {
            // ...otherwise, we call it after tracker is loaded
            EventTracker.listener = new EventTracker.Listener() {
                @Override
                public void onReady() {
                    EventTracker tracker = EventTracker.getInstance();
                    scheduleAllNotifications(context, tracker.getInstallDay());
                }
            };
        }
    }

    /**
     * Stores the given absolute day number as a UTC date stamp, overwriting any earlier
     * postponement; commit writes synchronously.
     */
    private static void postponeTrial(Context context, int days) {
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        String dateId = formatDayStamp(days);
        edit.putString(TRIAL_POSTPONE_DATE, dateId);
        edit.commit();
    }

    /**
     * Returns true for null and for any string that is not one of the six NotificationType names.
     */
    private boolean isUnknownAction(String action) {
        return !NotificationType.Ad.toString().equals(action)
                && !NotificationType.Bulk.toString().equals(action)
                && !NotificationType.Trial.toString().equals(action)
                && !NotificationType.Personal.toString().equals(action)
                && !NotificationType.WOTD.toString().equals(action)
                && !NotificationType.None.toString().equals(action);
    }

    /**
     * Dispatches to the type's eligibility check. Day units differ by caller: scheduleNotification
     * passes current day minus install day for WOTD, Trial, Personal and None, and the plain
     * current day for Bulk and Ad. None always qualifies.
     */
    public static boolean shouldShowNotification(Context context, int day, NotificationType type) {
        switch (type) {
            case Ad:
                return shouldShowAdNotification(context, day);
            case Bulk:
                return isBulkPromoEligible(context, day);
            case Trial:
                return shouldShowTrialPromo(context, day);
            case Personal:
                return shouldShowPersonalPromo(context, day);
            case WOTD:
                return shouldShowWotd(context, day);
            case None:
                return true;
        }

        // Reached only for an enum constant that has no case above.
        return false;
    }

    /**
     * Stores the Ad received date before the request, so the scheduler counts today's Ad as
     * received whatever the load result. The loaded ad comes back through showAdMobNotification or
     * onAdNoFill.
     */
    private void loadAdmobAd(Context context) {
        // Download the ad, and then place the notification with the loaded image
        if (NetworkUtils.isConnected(context)) {
            storeDate(context, Calendar.getInstance(), LAST_AD_RECEIVED_ON);

            DictionaryManager manager = DictionaryManager.getInstance(context);
            String placementId = manager.getAdmobPlacementId();
            AdLoader adLoader = new AdLoader(this);
            adLoader.loadAd(context, placementId);

        } else {
            // Offline, only the skip is logged; no received date is stored.
            Analytics.logSkipped(context, NotificationType.Ad.toString(), "No_Internet");
        }
    }

    /**
     * Requests a Facebook native ad. On success the ad is stored in AdManager and its image
     * fetched on an AdImageThread; this path itself writes no received date.
     */
    private void loadFacebookAd(final Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        String placementId = manager.getFacebookPlacementId();

        final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(context, placementId);

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                // Load admob ad as a fallback if combined
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                // In "combined" mode a Facebook error falls back to AdMob when a placement id
                // exists; in any other mode the error is only logged as a no-fill.
                if (config.getString("ad_notification_type").equals("combined")) {
                    if (hasAdPlacementId(context)) {
                        loadAdmobAd(context);
                    }
                } else {
                    Analytics.logSkipped(context, "AD", "No_Fill");
                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                Analytics.logEvent(context, "Facebook_Ad_Click");
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Store the ad in the ad manager
                AdManager.getInstance().store(nativeAd);

                // Download the cover image, if any...
                new AdImageThread(context, nativeAd).start();
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * True when the dictionary manager supplies a non-empty AdMob placement id.
     */
    private static boolean hasAdPlacementId(Context context) {
        String id = DictionaryManager.getInstance(context).getAdmobPlacementId();
        return !TextUtils.isEmpty(id);
    }

    /**
     * Facebook loading needs both a non-empty site id and a non-empty placement id.
     */
    private static boolean hasAdCredentials(Context context) {
        String siteId = DictionaryManager.getInstance(context).getFacebookSiteId();
        String placementId = DictionaryManager.getInstance(context).getFacebookPlacementId();
        return !TextUtils.isEmpty(siteId) && !TextUtils.isEmpty(placementId);
    }

    /**
     * AdLoader callback. The ad type goes to AdActivityAdMob as an extra; request code 0 with
     * FLAG_UPDATE_CURRENT means a later ad notification refreshes the extras of the same
     * PendingIntent.
     */
    @Override
    public void showAdMobNotification(Context context, String title, String text, Bitmap bitmap, int adType) {
        Intent intent = new Intent(context, AdActivityAdMob.class);
        intent.putExtra("AD_NOTIFICATION_TYPE", adType);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_statusbar_info)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted untagged under AD_JOB_ID, so a newer AdMob notification replaces an older one
        // still showing.
        notificationManager.notify(AD_JOB_ID, builder.build());

        Analytics.logShown(context, "AD");
    }

    /**
     * Returns without posting when the ad is null; the bitmap may be null.
     */
    private void showFacebookAdNotification(Context context, com.facebook.ads.NativeAd ad, Bitmap bitmap) {
        if (ad == null) {
            return;
        }

        Intent intent = new Intent(context, AdActivityFacebook.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_statusbar_info)
                .setLargeIcon(bitmap)
                .setContentTitle(ad.getAdTitle())
                .setContentText(ad.getAdBody())
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted untagged with id 1, the numeric value of WOTD_JOB_ID; word-of-the-day posts carry
        // a tag, and tag plus id together identify a notification.
        notificationManager.notify(1, builder.build());

        Analytics.logShown(context, "AD");
    }

    /**
     * True only on the single day named by the remote "ad_notification_date", with the remote flag
     * and AdsManager both enabling ads, and for users who are unregistered or still in an active
     * trial.
     */
    public static boolean shouldShowAdNotification(Context context, int day) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean newNotificationEnabled = config.getBoolean("ad_notification_enabled");
        int newNotificationDay = getAdNotificationDay();
        return newNotificationEnabled
                && AdsManager.isAdsEnabled(context)
                && (MSDictApp.isRegistered(context) != true || MSDictApp.isTrialActive(context) == true)
                && day == newNotificationDay;
    }

    /**
     * Picks the next alarm time for one type, or sets none. receivedKey is the preference key of its
     * last-received date.
     */
    private static void scheduleNotification(Context context, int scheduleDay, NotificationType type, String receivedKey, int jobId) {
        // The eligibility checks called here can write preferences: the Trial check may store a
        // postponement during a scheduling pass.
        int currentDay = EventTracker.currentDay();
        // For example, install day 100 and current day 107 give realDay 7.
        int realDay = currentDay - scheduleDay;
        // Bulk and Ad compare against day numbers parsed from remote dates, so they keep the
        // unshifted current day.
        if (type == NotificationType.Bulk || type == NotificationType.Ad) {
            realDay = currentDay;
        }
        // -1 means no alarm is set in this pass; any pending alarm of this type is left untouched.
        long scheduledTime = -1;
        // Once an alarm for today has been saved and its slot has passed, a later pass goes straight
        // to tomorrow, so an alarm that just fired is not set again for today. Before the slot,
        // today's alarm is set again rather than replaced by tomorrow's under the same request code.
        if (shouldShowNotification(context, realDay, type)
                && (!wasScheduledFor(context, Calendar.getInstance(), type) || hasNotTimePassed(type))) {
            // If the time has already passed but the notification was not received, show it in 30 minutes
            if (hasNotTimePassed(type)) {
                // Example: a Trial pass at 09:00 sets the alarm for 10:00 today.
                scheduledTime = getScheduledTimeToday(type);
            } else if (!wasReceivedOn(context, Calendar.getInstance(), receivedKey)) {
                // Example: a pass at 12:00 with no alarm saved for today and no Trial received
                // today gives 12:30.
                scheduledTime = Calendar.getInstance().getTimeInMillis() + DIFF_30_MINUTES;
            } // Once it can be received and was received, schedule for tomorrow
            else if (shouldShowNotification(context, realDay + 1, type)) {
                // Example: at 12:00 with Trial already received today, tomorrow's 10:00 is used,
                // provided tomorrow also qualifies.
                scheduledTime = getNextScheduledTime(type);
            }
        } // Otherwise schedule for tomorrow if it can be shown then
        else if (shouldShowNotification(context, realDay + 1, type)) {
            // If tomorrow does not qualify either, no alarm is set.
            scheduledTime = getNextScheduledTime(type);
        }
        if (scheduledTime != -1) {
            scheduleAlarm(context, scheduleDay, scheduledTime, type, jobId);
        }
    }

    /**
     * Builds the promo suffix shown elsewhere: on the bulk day a discount of 30 gives " 30% off!"
     * with its leading space, an active personal promo gives the personal-promo string, and
     * otherwise the result is "". A failed discount read leaves "" even on the bulk day.
     */
    public static String getPromoText(Context context) {
        String promoText = "";
        if (isPromoActive(context)) {
            if (isBulkPromoEligible(context, EventTracker.currentDay())) {
                try {
                    long discount = FirebaseRemoteConfig.getInstance().getLong("bulk_notification_discount");
                    promoText = " " + discount + "% off!";
                } catch (Exception ex) {
                    Log.e("Notificator", "Cannot parse discount.");
                }
            } else {
                promoText = context.getString(R.string.personal_promo_50_off);
            }
        }

        return promoText;
    }

    /**
     * Schedule alarm for a notification.
     */
    private static void scheduleAlarm(Context context, int installDay, long time, NotificationType type, int jobId) {
        // The saved "-scheduled-for" date is that of the alarm time, not of today, so after
        // scheduling for tomorrow wasScheduledFor(today) becomes false.
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTimeInMillis(time);
        saveScheduledFor(context, calendarTime, type);
        Intent intent = new Intent(context, Notificator.class);
        intent.setAction(type.toString());
        intent.putExtra("INSTALL_DAY", installDay);
        intent.putExtra("not_used_request_code", jobId);

        // Using FLAG_UPDATE_CURRENT solves the re-scheduling issue
        // Each type has its own request code. FLAG_UPDATE_CURRENT refreshes the extras on the
        // existing PendingIntent instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, jobId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Perform the actual alarm cancellation and scheduling
        alarmManager.cancel(pendingIntent);
        // From KitKat, set() is inexact, so setExact keeps the fixed hours; RTC does not wake a
        // sleeping device, so delivery can wait until it wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC, time, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC, time, pendingIntent);
    }

    /**
     * Check if a notification should be shown today.
     */
    public static boolean isBulkPromoEligible(Context context, int currentDay) {
        // Qualifies only unregistered users on the one day named by "bulk_notification_date". A
        // "promo" type also needs a non-empty "bulk_notification_inapp" id; any other type needs
        // none. For example, type "promo" with an empty product id never qualifies.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String type = config.getString("bulk_notification_type");
        String productId = config.getString("bulk_notification_inapp");
        boolean justPromo = (type != null && type.equals("promo"));
        boolean containsInapp = !TextUtils.isEmpty(productId);
        boolean supportsPurchase = ((justPromo == false) || (containsInapp == true));
        int expectedDay = getBulkNotificationDay();
        boolean registered = MSDictApp.isRegistered(context);
        return !registered && currentDay == expectedDay && supportsPurchase;
    }

    /**
     * currentDay adds the tracker's install day back to day, or is -1 when no tracker can be
     * created; it is used only for the bulk-promo clash check.
     */
    public static boolean shouldShowPersonalPromo(Context context, int day) {
        int currentDay = getDaysSinceInstall(context, day);

        // No promotions the first day
        boolean firstDayOver = day != 0;

        // The user should not have bought an app or subscription
        boolean registered = MSDictApp.isRegistered(context);

        // Days between personal promotions
        int interval = 7;
        // An exception while reading the remote value keeps the interval at 7.
        try {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            // A remote interval of zero or less keeps the default, since the check below takes the
            // day modulo it. With 7, days 7, 14 and 21 qualify, and day 0 is excluded.
            long remoteInterval = config.getLong("personal_promo_interval");
            if (remoteInterval > 0) {
                interval = (int) remoteInterval;
            }
        } catch (Exception e) {
            Log.e("Notificator", "Error parsing personal promo interval");
        }

        // Do not show personal promotion on day when bulk promotion showed
        boolean promoToday = isBulkPromoEligible(context, currentDay);

        // Notification is shown only on days that are a multiple of the interval
        return !registered && firstDayOver && (day % interval) == 0 && !promoToday;
    }

    /**
     * Check if a notification should be shown today.
     */
    private static boolean shouldShowTrialPromo(Context context, int day) {
        // Same recovery of the absolute day as in shouldShowPersonalPromo: install day plus day,
        // or -1 without a tracker.
        int currentDay = getDaysSinceInstall(context, day);
        boolean trialPromoEnabled = DictionaryManager.getInstance(context).isTrialPromoEnabled();
        boolean registered = MSDictApp.isRegistered(context);
        // Reminders fall 27, 3 and 0 days before the trial ends; with a trial length of 30 that is
        // day 3, 27 and 30.
        int daysLeft = DictionaryManager.getInstance(context).getTrialLength() - day;

        // Check for notification date to skip faster if necessary
        boolean dateShouldNotify = false;
        if (trialPromoEnabled && !registered) {
            // A stored postponed day qualifies even when daysLeft matches none of the three
            // values.
            if (daysLeft == 0 || daysLeft == 3 || daysLeft == 27) {
                dateShouldNotify = true;
            } else if (isTrialPostponedTo(context, currentDay)) {
                // The trial notification was postponed to this day
                dateShouldNotify = true;
            }
        }

        boolean shouldShow = dateShouldNotify;

        // We do not fire trial notification if bulk notification or personal promo
        // would be received today
        if (shouldShow) {
            boolean bulkPromoToday = isBulkPromoEligible(context, currentDay);
            boolean personalPromoToday = shouldShowPersonalPromo(context, day);
            if (bulkPromoToday || personalPromoToday) {
                // Moves the reminder to the next absolute day and writes it as a side effect of
                // this check. If the next day clashes too, it is pushed again.
                postponeTrial(context, currentDay + 1);
                shouldShow = false;
            }
        }

        return shouldShow;
    }

    /**
     * Compares the stored stamp, parsed with zero-based months, to an absolute day; no stamp gives
     * false, and a malformed one parses as 0, matching only day 0.
     */
    private static boolean isTrialPostponedTo(Context context, int day) {
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String dateStamp = preferences.getString(TRIAL_POSTPONE_DATE, "");
        if (!TextUtils.isEmpty(dateStamp)) {
            int timeStampDay = parseDayNumber(dateStamp, true);
            return timeStampDay == day;
        }
        return false;
    }

    /**
     * Waits until the dictionaries are loaded and then shows the trial notification.
     */
    private void checkRandomPromo(final Context context) {
        // Returns early only when offline while a dictionary is installed; with no dictionary
        // installed it continues even offline.
        if (!NetworkUtils.isConnected(context) && MainActivity.isNoDictionaryInstalled(context) != true) {
            return;
        }

        Calendar randomCalendar = Calendar.getInstance();
        final DictionaryManager manager = DictionaryManager.getInstance(context);

        // The generator is seeded from the calendar through seedFor; with more than one dictionary
        // one value is drawn first, advancing the sequence the task receives.
        Random testRandom = new Random(MSDictApp.BaseTask.seedFor(randomCalendar));
        if (manager.getDictionaries().length > 1) {
            testRandom.nextInt(2);
        }

        manager.runTask(new MSDictApp.BaseTask(manager.getDictionaries(), testRandom) {
            @Override
            public void execute() {
                super.execute();

                // If load failed, retry
                if (getLoader().isLoaded() != true) {
                    // A failed load restarts the whole check with a new task; there is no retry
                    // count.
                    checkRandomPromo(context);
                    return;
                }

                showTrialNotification(context);
            }
        });
    }

    /**
     * Shows at most one trial reminder per call, since the daysLeft ranges 4 to 27, 1 to 3 and 0
     * or below do not overlap. The stored state stops repeats; state 0 with 2 days left jumps
     * straight to the second reminder and state 2.
     */
    private void showTrialNotification(Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        LicenseHelper licenseHelper = LicenseHelper.getInstance(context);
        initializeDayCache(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int notificationState = preferences.getInt(PREF_NOTIFICATION_STATE, 0);
        int daysLeft = licenseHelper.getTrialDaysLeft();
        if (!MSDictApp.isRegistered(context)) {
            // First notification while between 4 and 27 days are left
            if (daysLeft <= 27 && daysLeft > 3 && notificationState == 0) {
                showNotification(context,
                        context.getString(R.string.msg_trial_notification1_title),
                        context.getString(R.string.msg_trial_notification1_text),
                        "com.fenlerel.msdict.intent.action.BUY",
                        TRIAL_JOB_ID);
                notificationState = 1;
            }
            // Second notification in the last three days, for trials longer than 1 day
            if (daysLeft <= 3 && daysLeft > 0 && notificationState < 2 && manager.getTrialLength() > 1) {
                // The trial-length check keeps one-day trials from getting this reminder.
                showNotification(context,
                        String.format(context.getString(R.string.msg_trial_notification2_title), daysLeft),
                        context.getString(R.string.msg_trial_notification2_text),
                        "com.fenlerel.msdict.intent.action.BUY",
                        TRIAL_JOB_ID);
                notificationState = 2;
            }
            if (daysLeft <= 0 && notificationState < 3) {
                showNotification(context,
                        context.getString(R.string.msg_trial_notification3_title),
                        context.getString(R.string.msg_trial_notification3_text),
                        "com.fenlerel.msdict.intent.action.BUY",
                        TRIAL_JOB_ID);
                notificationState = 3;
            }
            // Written for every unregistered user reaching this point, even when no range matched
            // and nothing was shown; the received date then counts for scheduling.
            storeDate(context, Calendar.getInstance(), LAST_TRIAL_RECEIVED_ON);
            Analytics.logShown(context, "Trial");
            // apply writes asynchronously, unlike the commit calls used on the notification store.
            preferences.edit().putInt(PREF_NOTIFICATION_STATE, notificationState).apply();
        }
    }

    /**
     * Title and text come from remote config, with the text wrapped in bold HTML. The BULK_PROMO
     * action routes the post through BigPictureThread.
     */
    private void showBulkPromo(Context context) {
        if (!MSDictApp.isRegistered(context)) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            showNotification(context,
                    config.getString("bulk_notification_title"),
                    Html.fromHtml("<b>" + FirebaseRemoteConfig.getInstance().getString("bulk_notification_text") + "</b>"),
                    "com.fenlerel.msdict.intent.action.BULK_PROMO",
                    BULK_JOB_ID);
            storeDate(context, Calendar.getInstance(), LAST_BULK_RECEIVED_ON);
            Analytics.logShown(context, "Bulk");
        } else {
            Analytics.logSkipped(context, NotificationType.Bulk.toString(), "Registered");
        }
    }

    private void showPersonalPromo(Context context) {
        if (!MSDictApp.isRegistered(context)) {
            // Uses EventTracker.currentDay() directly because Bulk eligibility works on the plain
            // current day.
            if (!shouldShowNotification(context, EventTracker.currentDay(), NotificationType.Bulk)) {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                showNotification(context,
                        config.getString("personal_promo_title"),
                        Html.fromHtml("<b>" + FirebaseRemoteConfig.getInstance().getString("personal_promo_body") + "</b>"),
                        "com.fenlerel.msdict.intent.action.PERSONAL_PROMO",
                        PERSONAL_JOB_ID);
                storeDate(context, Calendar.getInstance(), LAST_PERSONAL_RECEIVED_ON);
                Analytics.logShown(context, "Personal");
            } else {
                Analytics.logSkipped(context, NotificationType.Personal.toString(), "Bulk_Shown");
            }
        } else {
            Analytics.logSkipped(context, NotificationType.Personal.toString(), "Registered");
        }
    }

    private void startPromoCheck(Context context) {
        if (!MSDictApp.isRegistered(context)) {
            checkRandomPromo(context);
        }
    }

    @Override
    public void onAdNoFill(Context context) {
        Analytics.logSkipped(context, "AD", "No_Fill");
    }

    /**
     * Creates EventTracker only when none exists, loading dictionaries first if needed. If loading
     * fails it returns with the tracker still null, and getDaysSinceInstall then gives -1.
     */
    private static void initializeDayCache(Context context) {
        if (EventTracker.getInstance() == null) {
            DictionaryManager manager = DictionaryManager.getInstance(context);
            if (manager.isLoaded() != true) {
                manager.load();
            }

            if (manager.isLoaded() != true) {
                return;
            }

            // Language codes come from the product info when available
            int primaryFrom = manager.getProductId();
            int primaryTo = manager.getSubProductId();
            int trialLength = manager.getTrialLength();
            ProductInfo info = manager.getProductInfo();
            if (info != null) {
                primaryFrom = info.getProductId();
                primaryTo = info.getSubProductId();
            }
            // The ids are narrowed to short, so values outside the short range wrap.
            EventTracker.init(context, manager.getRegistrationName(),
                    (short) primaryFrom, (short) primaryTo, (short) 7);
        }
    }


    /**
     * Each post uses the action as tag and the job id as number, so a new notification of a type
     * replaces its predecessor while types stay apart. The PendingIntent uses request code 0, but
     * differing actions keep the intents distinct.
     */
    private void showNotification(Context context, CharSequence title, CharSequence subText, String action, int jobId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(subText)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        // Bulk promos leave here unposted; BigPictureThread posts them after the image download.
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
            new BigPictureThread(context, builder, subText).start();
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(action, jobId, builder.build());
        }
    }

    /**
     * Looks up the word of the day and shows it as a notification.
     */
    private void showWordOfDay(final Context context, final Calendar calendar) {
        // Stored before every check below, so even a disabled, offline or failed lookup counts as
        // received for today.
        storeDate(context, Calendar.getInstance(), LAST_WORD_DAY_RECEIVED_ON);

        if (context == null) {
            return;
        }

        // The "word_day" preference counts as enabled when never set.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("word_day", true)) {
            Analytics.logSkipped(context, "WOTD", "Disabled");
            return;
        }

        if (!NetworkUtils.isConnected(context) && MainActivity.isNoDictionaryInstalled(context) != true) {
            Analytics.logSkipped(context, "WOTD", "No_Internet");
            return;
        }

        final DictionaryManager manager = DictionaryManager.getInstance(context);

        // Launch task for fetching the word of day path
        Random testRandom = new Random(MSDictApp.BaseTask.seedFor(calendar));
        // The generator is seeded from the passed calendar; with more than one dictionary one
        // value is drawn first, advancing the sequence the task receives.
        if (manager.getDictionaries().length > 1) {
            testRandom.nextInt(2);
        }

        manager.runTask(new MSDictApp.BaseTask(manager.getDictionaries(), testRandom) {
            @Override
            public void execute() {
                super.execute();

                // A null article URL ends the task without a notification.
                if (articleUrl == null) {
                    return;
                }

                // An invalid URL restarts the whole lookup with the same calendar; there is no
                // retry count.
                if (!MSDictApp.BaseTask.isValid(articleUrl, context)) {
                    // Re-try fetching the word of the day
                    showWordOfDay(context, calendar);
                    return;
                }

                // Lookup word of day word in currently active dictionary
                PathResolver resolver = PathResolver.resolve(Uri.parse(articleUrl).getQuery());
                // A query the resolver cannot parse ends the task without a notification.
                if (resolver == null) {
                    return;
                }

                // The word text is looked up from the article URL, shown in bold, and posted with
                // the WOTD action, which becomes the notification tag.
                String wordOfDay = manager.lookupWordText(articleUrl);

                String title = context.getString(R.string.msg_word_day_notification_title);
                CharSequence text = Html.fromHtml("<b>" + wordOfDay + "</b>");

                showNotification(context, title, text, "com.fenlerel.msdict.intent.action.WOTD", WOTD_JOB_ID);

                Analytics.logShown(context, "WOTD");
            }
        });
    }

    /**
     * Schedules each type on its own, in this order, each under its own request code. When WOTD is
     * off, the None type keeps a daily 08:00 alarm, so handleIntent still reschedules every type
     * even when no other type has an alarm pending.
     */
    private static void scheduleAllNotifications(Context context, int installDay) {
        scheduleNotification(context, installDay, NotificationType.WOTD, LAST_WORD_DAY_RECEIVED_ON, WOTD_JOB_ID);
        scheduleNotification(context, installDay, NotificationType.Bulk, LAST_BULK_RECEIVED_ON, BULK_JOB_ID);
        scheduleNotification(context, installDay, NotificationType.Ad, LAST_AD_RECEIVED_ON, AD_JOB_ID);
        scheduleNotification(context, installDay, NotificationType.Trial, LAST_TRIAL_RECEIVED_ON, TRIAL_JOB_ID);
        scheduleNotification(context, installDay, NotificationType.Personal, LAST_PERSONAL_RECEIVED_ON, PERSONAL_JOB_ID);

        DictionaryManager manager = DictionaryManager.getInstance(context);
        if (!manager.isWotdEnabled()) {
            // Passes a null received key, so wasReceivedOn counts it as received and a passed slot
            // moves it to tomorrow rather than 30 minutes later.
            scheduleNotification(context, installDay, NotificationType.None, null, NONE_JOB_ID);
        }
    }

    /**
     * An unknown ad type, or missing credentials, loads nothing and logs nothing. In "combined"
     * mode Facebook is tried first, with AdMob used when Facebook credentials are missing or the
     * Facebook load fails.
     */
    private void handleAdType(Context context) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String adType = config.getString("ad_notification_type");
        if (adType.equals("facebook")) {
            if (hasAdCredentials(context)) {
                loadFacebookAd(context);
            }
        } else if (adType.equals("admob")) {
            if (hasAdPlacementId(context)) {
                loadAdmobAd(context);
            }
        } else if (adType.equals("combined")) {
            if (hasAdCredentials(context)) {
                loadFacebookAd(context);
            } else if (hasAdPlacementId(context)) {
                loadAdmobAd(context);
            }
        }
    }

    /**
     * The stamp format matches formatDate: year, zero-based month and day of month, joined by
     * dashes. commit writes synchronously, so the next check reads the new stamp.
     */
    private static void storeDate(Context context, Calendar date, String key) {
        if (context == null || date == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE).edit();
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(date.get(Calendar.YEAR)).append("-");
        keyBuilder.append(date.get(Calendar.MONTH)).append("-");
        keyBuilder.append(date.get(Calendar.DAY_OF_MONTH));
        editor.putString(key, keyBuilder.toString());
        editor.commit();
    }

    /**
     * Minutes are cleared but seconds and milliseconds keep their current values, so the slot
     * lands within the first minute of the hour. Hours: 8 for WOTD and None, 11 for Ad, 10 for
     * Trial, Bulk and Personal.
     */
    private static long getScheduledTimeToday(NotificationType type) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        switch (type) {
            case WOTD:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case None:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case Ad:
                calendar.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case Trial:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Bulk:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Personal:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            default:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Day 0 here is the install day itself, in the shifted units passed by scheduleNotification.
     */
    private static boolean shouldShowWotd(Context context, int day) {
        // Not shown on the first day
        boolean firstDayOver = day != 0;
        // WOTD shall be enabled
        boolean wotdEnabled = DictionaryManager.getInstance(context).isWotdEnabled();
        return wotdEnabled && firstDayOver;
    }

    /**
     * Turns the remote "bulk_notification_date" into a day count with one-based months; a missing
     * or malformed value gives 0.
     */
    private static int getBulkNotificationDay() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String value = config.getString("bulk_notification_date");
        return parseDayNumber(value, false);
    }

    /**
     * Same conversion for "ad_notification_date"; a missing or malformed value gives 0.
     */
    private static int getAdNotificationDay() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String value = config.getString("ad_notification_date");
        return parseDayNumber(value, false);
    }

    /**
     * True while the current time is still before today's slot for the type.
     */
    private static boolean hasNotTimePassed(NotificationType type) {
        long time = getScheduledTimeToday(type);
        long current = System.currentTimeMillis();
        return current < time;
    }

    /**
     * Reads the date saved by saveScheduledFor and compares year, zero-based month and day with
     * the given date; a missing or malformed stamp gives false.
     */
    private static boolean wasScheduledFor(Context context, Calendar date, NotificationType type) {
        if (context == null || type == null) {
            return false;
        }
        boolean dayFound = false;
        String keyScheduledFor = type.toString() + "-scheduled-for";
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String dateStamp = preferences.getString(keyScheduledFor, "");
        if (!TextUtils.isEmpty(dateStamp)) {
            String[] fragments = dateStamp.split("-");
            try {
                int storedYear = Integer.parseInt(fragments[0]);
                int storedMonth = Integer.parseInt(fragments[1]);
                int storedDay = Integer.parseInt(fragments[2]);
                dayFound = storedYear == date.get(Calendar.YEAR)
                        && storedMonth == date.get(Calendar.MONTH)
                        && storedDay == date.get(Calendar.DAY_OF_MONTH);
            } catch (NumberFormatException | IndexOutOfBoundsException exception) {
                exception.printStackTrace();
            }
        }
        return dayFound;
    }

    /**
     * Keyed by the type name plus "-scheduled-for", for example "Trial-scheduled-for"; commit
     * writes synchronously.
     */
    private static void saveScheduledFor(Context context, Calendar date, NotificationType type) {
        if (context == null || date == null || type == null) {
            return;
        }
        String keyScheduledFor = type.toString() + "-scheduled-for";
        SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE).edit();
        String dateStamp = formatDate(date);
        editor.putString(keyScheduledFor, dateStamp);
        editor.commit();
    }

    /**
     * Returns the tracker's install day plus the given number, or -1 when the tracker cannot be
     * created.
     */
    private static int getDaysSinceInstall(Context context, int currentDay) {
        initializeDayCache(context);
        EventTracker tracker = EventTracker.getInstance();
        return tracker != null ? tracker.getInstallDay() + currentDay : -1;
    }

    /**
     * Same hours as getScheduledTimeToday, one calendar day later; adding to DAY_OF_MONTH rolls
     * over month and year ends.
     */
    private static long getNextScheduledTime(NotificationType type) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MINUTE, 0);

        switch (type) {
            case WOTD:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case None:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case Ad:
                calendar.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case Trial:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Bulk:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Personal:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            default:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * With the bulk promo eligible today, active only for type "promo"; otherwise falls back to
     * the personal-promo check using the tracker's day index, and false when no tracker exists.
     */
    public static boolean isPromoActive(Context context) {
        boolean active = false;
        if (isBulkPromoEligible(context, EventTracker.currentDay())) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            String type = config.getString("bulk_notification_type");
            if (type.equals("promo")) {
                active = true;
            }
        } else {
            EventTracker tracker = EventTracker.getInstance();
            if (tracker != null) {
                active = shouldShowPersonalPromo(context, tracker.getDayIndex());
            }
        }
        return active;
    }

    /**
     * Converts a three-part stamp to local noon of that date and divides by MILLI_DAY, giving a
     * whole day count since the epoch; noon keeps zone offsets under 12 hours from crossing a day.
     * Remote dates use one-based months and stored stamps zero-based: month part 5 becomes
     * Calendar month 4 when zeroBasedMonth is false. Anything else gives 0.
     */
    private static int parseDayNumber(String dateStamp, boolean zeroBasedMonth) {
        String[] fragments = dateStamp.split("-");
        if (fragments.length == 3) {
            try {
                int year = Integer.parseInt(fragments[0]);
                int month = Integer.parseInt(fragments[1]);
                int day = Integer.parseInt(fragments[2]);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, zeroBasedMonth ? month : month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                long timeInMillis = calendar.getTimeInMillis();
                // Integer division drops the partial day after noon.
                return (int) (timeInMillis / MILLI_DAY);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Produces year-month-day with Calendar's zero-based month and no padding, so the first month
     * prints as 0.
     */
    private static String formatDate(Calendar date) {
        if (date == null) {
            return null;
        }
        StringBuilder builderKey = new StringBuilder();
        builderKey.append(date.get(Calendar.YEAR)).append("-");
        builderKey.append(date.get(Calendar.MONTH)).append("-");
        builderKey.append(date.get(Calendar.DAY_OF_MONTH));
        return builderKey.toString();
    }

    private static String formatDayStamp(int day) {
        // The day number times MILLI_DAY is midnight UTC of that day, so it is formatted in UTC to
        // give that day's date, which parseDayNumber reads back as the same day.
        Calendar dayStamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dayStamp.setTimeInMillis((long) day * MILLI_DAY);
        return formatDate(dayStamp);
    }

    /**
     * Defaults to true: a null context or key, a malformed stamp, or a missing stamp for types
     * other than Ad and Bulk all count as received. Only a missing Ad or Bulk stamp counts as not
     * received.
     */
    private static boolean wasReceivedOn(Context context, Calendar date, String key) {
        boolean dayFound = true;
        if (context == null || key == null) {
            return dayFound;
        }
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String dayStamp = preferences.getString(key, "");
        if (!TextUtils.isEmpty(dayStamp)) {
            String[] fragments = dayStamp.split("-");
            try {
                int storedYear = Integer.parseInt(fragments[0]);
                int storedMonth = Integer.parseInt(fragments[1]);
                int storedDay = Integer.parseInt(fragments[2]);
                // Compares the stored parts with the year, zero-based month and day of the given
                // date.
                dayFound = storedYear == date.get(Calendar.YEAR)
                        && storedMonth == date.get(Calendar.MONTH)
                        && storedDay == date.get(Calendar.DAY_OF_MONTH);
            } catch (NumberFormatException | IndexOutOfBoundsException exception) {
                exception.printStackTrace();
            }
        } else if (key.equals(LAST_AD_RECEIVED_ON) || key.equals(LAST_BULK_RECEIVED_ON)) {
            dayFound = false;
        }
        return dayFound;
    }
}
