/*
 * Drives the word of the day screen and the alarm-driven notifications under Robolectric, checking
 * both what the user sees and the scheduling rules. Each test builds activities or fires alarms,
 * then uses TestSupport.until or settle so the engine's worker thread and the main looper finish
 * before anything is asserted. Scheduling is read back through the shadow AlarmManager: alarms()
 * renders each pending alarm as "+days HH:mm" in local time, while localTimeAt and
 * installedDaysAgo move the default zone and the stored install day so a pass lands in a chosen
 * state. The pick helpers run the same BaseTask with a seeded Random, so a test can reproduce
 * which article a given day shows. setUp resets the static tracker and fakes a connected network,
 * and tearDown restores the default zone that several tests change.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.engine.data.BookmarkNode;
import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.viewer.dialogs.WordDayInfoFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The word of the day screen and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class WordDayTest {

    /**
     * Milliseconds in one day (86,400,000); localDay divides by it to turn a moment into a whole
     * day number.
     */
    private static final long DAY = 24L * 3600L * 1000L;
    /**
     * The assertions compare the screen's date text with this format; Locale.US keeps month names
     * in English whatever the device locale is.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

    private Application app;
    /**
     * TimeZone.setDefault is JVM-wide, so the zone in force before the test is kept here and put
     * back in tearDown, or later tests would inherit a shifted clock.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // The tracker is a static singleton: each test starts as a fresh install.
        Field instance = EventTracker.class.getDeclaredField("instance");
        // getDeclaredField alone does not allow the write; setAccessible lets the reflective set
        // go through whatever the field's access.
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
        // Also dropped so a listener left by an earlier test is not called.
        EventTracker.listener = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test sees a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    // --- the word of the day screen ---

    @Test
    public void drawerOpensWordOfTheDayWithArrowsBookmarkShareInfoAndClose() throws Exception {
        // Set before the activity is built: without premium the screen shows the premium prompt
        // instead of the word.
        MSDictApp.getPreferences(app).edit().putBoolean("isPremium", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Clicks each drawer row whose id is 301; a null view is enough because only the position
        // and id reach the click listener.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == 301) {
                drawer.performItemClick(null, i, 301);
            }
        }
        // Robolectric does not start activities by itself: the intent MainActivity asked for is
        // captured and used to build the screen.
        Intent intent = nextStarted(main, WordDayActivity.class.getName());
        final WordDayActivity screen = Robolectric.buildActivity(WordDayActivity.class, intent).setup().get();
        final TextView title = (TextView) screen.findViewById(R.id.title);
        final TextView date = (TextView) screen.findViewById(R.id.date);
        // The title is filled asynchronously from the worker, so the test waits for it before
        // reading today's word.
        TestSupport.until(() -> title.getText().length() > 0);
        String today = title.getText().toString();
        assertEquals(DATE.format(Calendar.getInstance().getTime()), date.getText().toString());
        // The article text begins with the headword followed by a newline.
        assertTrue(((ArticleView) screen.findViewById(R.id.article)).getText().startsWith(today + "\n"));
        // On today the right arrow is disabled, since there is no later day to show.
        assertFalse(screen.findViewById(R.id.icon_right).isEnabled());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        screen.findViewById(R.id.icon_left).performClick();
        // The date changes first; settle then lets the rest of the day's load finish before the
        // arrow state is read.
        TestSupport.until(() -> date.getText().toString().equals(DATE.format(yesterday.getTime())));
        TestSupport.settle();
        assertTrue(screen.findViewById(R.id.icon_right).isEnabled());
        screen.findViewById(R.id.icon_right).performClick();
        TestSupport.until(() -> date.getText().toString().equals(DATE.format(Calendar.getInstance().getTime())));
        // The title is checked on its own because it can arrive after the date.
        TestSupport.until(() -> title.getText().toString().equals(today));
        assertFalse(screen.findViewById(R.id.icon_right).isEnabled());

        // The bookmark store is read straight after the click, without waiting; the newest child
        // must be named after today's word.
        screen.findViewById(R.id.icon_favorite).performClick();
        BookmarkNode saved = BookmarkStore.loadBookmarks(MSDictApp.getPreferences(app));
        assertTrue(saved.getChildCount() > 0 && saved.getChild(saved.getChildCount() - 1).getName().startsWith(today));

        screen.findViewById(R.id.icon_share).performClick();
        // Sharing starts a chooser wrapping the real send intent in EXTRA_INTENT, whose text also
        // starts with the word.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(today + "\n"));

        screen.findViewById(R.id.icon_info).performClick();
        // settle lets the fragment transaction commit and the dialog show before it is looked up
        // by its tag.
        TestSupport.settle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("WOTDInfo") instanceof WordDayInfoFragment);
        assertTrue(((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("WOTDInfo")).getDialog().isShowing());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.word_day_info_text), shadowOf(info).getMessage().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        // Close finishes the screen without starting any other activity.
        screen.findViewById(R.id.icon_close).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // The toolbar's audio icon plays the sound of a word that has one ("hello", on a day
    // found as the screen picks, shown as after a turn of the screen), and hides on one without.
    @Test
    public void audioIconPlaysTheWordsSoundAndHidesWithoutOne() throws Exception {
        MSDictApp.getPreferences(app).edit().putBoolean("isPremium", true).commit();
        Calendar day = Calendar.getInstance();
        Random screenPick;
        do {
            // Walks back one day at a time until the seeded pick for that day is the article whose
            // title is "hello".
            day.add(Calendar.DAY_OF_MONTH, -1);
            screenPick = new Random(MSDictApp.BaseTask.seedFor(day));
            // One value is drawn and dropped first so the Random is in the same state as the
            // screen's when pick() uses it.
            screenPick.nextInt(2);
        } while (!pick(screenPick).equals("English-German?idx=18"));
        android.os.Bundle turned = new android.os.Bundle();
        // Given to setup as saved state, so the screen opens on that day as it would after a
        // rotation.
        turned.putLong("date", day.getTimeInMillis());
        WordDayActivity screen = Robolectric.buildActivity(WordDayActivity.class).setup(turned).get();
        TextView title = (TextView) screen.findViewById(R.id.title);
        View icon = screen.findViewById(R.id.icon_audio);
        TestSupport.until(() -> title.getText().toString().equals("hello"));
        assertEquals(View.VISIBLE, icon.getVisibility());
        final java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        // Collects every PCM buffer written to an AudioTrack; the listener is static, so the
        // finally block removes it so it does not outlive the test.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            icon.performClick();
            // Waits until more than 8000 bytes have been written.
            TestSupport.until(() -> pcm.size() > 8000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // Steps back until a day whose word is not "hello"; the icon is then INVISIBLE (hidden but
        // still taking its space), not GONE.
        while (title.getText().toString().equals("hello"))
            previousDay(screen);
        assertEquals(View.INVISIBLE, icon.getVisibility());
    }

    /** Taps the left arrow and waits for the day before to be shown. */
    private static void previousDay(WordDayActivity screen) throws Exception {
        TextView date = (TextView) screen.findViewById(R.id.date);
        String shown = date.getText().toString();
        screen.findViewById(R.id.icon_left).performClick();
        // Waits for the date text to differ from the one shown before the tap, then settles so the
        // article and icons catch up.
        TestSupport.until(() -> !date.getText().toString().equals(shown));
        TestSupport.settle();
    }

    @Test
    public void appStartSetsOneExactAlarmPerNotificationTypeAtItsHour() throws Exception {
        // Local time about 12:30 is past both the 08:00 and 10:00 slots, so both alarms go to
        // tomorrow. Installed two days ago, tomorrow is day 3, the trial reminder's day, which
        // gives Trial=+1 10:00.
        localTimeAt(12);
        installedDaysAgo(2);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        // alarms() is a TreeMap, so the actions print in sorted order and the string is stable.
        assertEquals("{Trial=+1 10:00, WOTD=+1 08:00}", alarms().toString());
    }

    @Test
    public void wordOfTheDayAlarmPostsNotificationWhoseTapOpensTheScreen() throws Exception {
        Notificator.rescheduleAll(app);
        fire("WOTD");
        TestSupport.settle();
        // the alarm's broadcast is held until the fetch and the pass are done, then let go
        android.content.BroadcastReceiver receiver = null;
        // Finds the registered Notificator instance that received the alarm's broadcast.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof Notificator) {
                receiver = wrapper.getBroadcastReceiver();
            }
        }
        // wentAsync shows the receiver called goAsync; the done future shows it then finished the
        // pending result.
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
        // The notification is posted under the action string as its tag, with id 1.
        Notification notification = notification("com.fenlerel.msdict.intent.action.WOTD", 1);
        assertEquals(app.getString(R.string.msg_word_day_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String word = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();

        // getSavedIntent gives the intent the notification's PendingIntent would send, so building
        // MainActivity with it stands for the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TestSupport.settle();
        Intent started = nextStarted(main, WordDayActivity.class.getName());
        // Without premium the screen shows the premium prompt, so the user here has bought it.
        MSDictApp.getPreferences(app).edit().putBoolean("isPremium", true).commit();
        WordDayActivity screen = Robolectric.buildActivity(WordDayActivity.class, started).setup().get();
        final TextView title = (TextView) screen.findViewById(R.id.title);
        TestSupport.until(() -> title.getText().length() > 0);
        // The screen and the notification both show the same day's seeded pick, so the titles
        // match.
        assertEquals(word, title.getText().toString());
    }

    @Test
    public void trialReminderShowsOnItsDayAndOpensTheBuyDialog() throws Exception {
        installedDaysAgo(2);
        Notificator.rescheduleAll(app);
        fire("Trial");
        TestSupport.settle();
        // On day 2 firing the trial alarm posts nothing.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        // Moving the install day back one makes today day 3, and the same alarm now posts the
        // reminder under tag BUY with id 4.
        installedDaysAgo(3);
        fire("Trial");
        TestSupport.settle();
        Notification notification = notification("com.fenlerel.msdict.intent.action.BUY", 4);
        assertEquals(app.getString(R.string.msg_trial_notification1_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TestSupport.settle();
        // Tapping it makes MainActivity show the premium dialog under the "Buy fragment" tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Buy fragment") instanceof PremiumDialogFragment);
    }

    @Test
    public void bootCompletedReschedules() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.settle();
        // Gives the same result as a pass on the install day.
        assertEquals("{WOTD=+1 08:00}", alarms().toString());
    }

    // --- the rules ---

    @Test
    public void alarmsEachStateSchedules() throws Exception {
        // Local time about 06:30 is before both slots, so alarms for today show as +0.
        localTimeAt(6);
        // install day: no word of the day before tomorrow, no trial reminder yet
        assertEquals("{WOTD=+1 08:00}", pass(0));
        // premium: no trial reminder on its day
        MSDictApp.getPreferences(app).edit().putBoolean("isPremium", true).commit();
        assertEquals("{WOTD=+0 08:00}", pass(3));
        MSDictApp.getPreferences(app).edit().putBoolean("isPremium", false).commit();
        // trial day 3 before the slots: both today; a second pass (app start) keeps them today
        assertEquals("{Trial=+0 10:00, WOTD=+0 08:00}", pass(3));
        // A second pass without clearing anything keeps both alarms today instead of pushing them
        // to tomorrow.
        Notificator.rescheduleAll(app);
        assertEquals("{Trial=+0 10:00, WOTD=+0 08:00}", alarms().toString());
        // a dictionary without word of the day: the None alarm keeps the daily pass going
        MSDictApp.getPreferences(app).edit().putString("LastOpenDict", "Glossary").commit();
        // The cache is cleared so the manager reads the changed last-open dictionary.
        DictionaryManager.clearCache(app);
        assertEquals("{None=+0 08:00}", pass(0));
    }

    @Test
    public void dayNumbersAndPostponedTrialStampWestOfUtc() throws Exception {
        // A zone ten hours west of UTC: in the UTC morning the local date is still the day before,
        // e.g. 03:00 UTC on the 6th is 17:00 on the 5th locally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-10:00"));
        Calendar now = Calendar.getInstance();
        Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so the millis are exactly midnight UTC of the local date
        // and divide by DAY evenly.
        utcDate.clear();
        utcDate.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // currentDay must number the local calendar date, not the UTC one.
        assertEquals(utcDate.getTimeInMillis() / DAY, EventTracker.currentDay());

        // A 34-day trial: its first reminder (27 days left) falls on day 7, the personal promo's
        // day, so it is postponed to day 8 and scheduled for then.
        DictionaryManager manager = DictionaryManager.getInstance(app);
        String xml;
        try (InputStream in = app.getAssets().open("dictionaries/English-German.xml")) {
            // The "\\A" delimiter makes the Scanner return the whole asset as one token.
            xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        File file = manager.getDictionaryFile("English-German");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the first trial tag's length is replaced, and the copy is written where the
            // manager looks for the English-German file.
            out.write(xml.replaceFirst("<trial length=\"\\d+\"", "<trial length=\"34\"").getBytes("UTF-8"));
        }
        DictionaryManager.clearCache(app);
        installedDaysAgo(7);
        Notificator.rescheduleAll(app);
        // Today is day 7 and the postponed reminder falls on day 8, which is tomorrow at 10:00
        // whatever the local hour.
        assertEquals("+1 10:00", alarms().get("Trial"));
    }

    @Test
    public void seededPickIsTheSameAllDayAndMovesOnAfterARejectedCandidate() throws Exception {
        Calendar morning = Calendar.getInstance();
        // Two times on one calendar day, one second after midnight and 23:59; seedFor must give
        // both the same seed.
        morning.set(2024, Calendar.MARCH, 5, 0, 0, 1);
        Calendar night = (Calendar) morning.clone();
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 59);
        // counter is static BaseTask state; it is zeroed so earlier tests do not change this pick.
        MSDictApp.BaseTask.counter = 0;
        String first = pick(morning);
        assertTrue(first, first.matches("(English-German|Glossary)\\?idx=\\d+"));
        assertEquals(first, pick(night));

        // Rejecting a candidate makes the next pick for the same day return a different article
        // that is valid; the pick after that returns to the first.
        assertFalse(MSDictApp.BaseTask.isValid(null, app));
        String retry = pick(morning);
        assertNotEquals(first, retry);
        assertTrue(MSDictApp.BaseTask.isValid(retry, app));
        assertEquals(first, pick(morning));
    }

    // --- helpers ---

    /** Puts the default zone where the local time is now about hour:30. */
    private static void localTimeAt(int hour) {
        // Minute of the UTC day, e.g. 13:10 UTC gives 790.
        long utcMinute = (System.currentTimeMillis() / 60000L) % 1440;
        // For hour 6 and minute 790: 390 - 790 = -400, brought into 0..1439 as 1040, then past 720
        // it becomes -400, an offset of -6:40 that makes local time 06:30.
        long offset = ((hour * 60 + 30 - utcMinute) % 1440 + 1440) % 1440;
        if (offset > 720) {
            offset -= 1440;
        }
        // A fixed offset with no daylight saving, so the local hour does not jump during the test.
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "Test"));
    }

    private void installedDaysAgo(int days) {
        // The install day is stored as a day number, so today minus days makes today day number
        // days of the install.
        app.getSharedPreferences("registration", Context.MODE_PRIVATE).edit()
                .putInt("install-day", EventTracker.currentDay() - days).commit();
    }

    /** One rescheduling pass on day `day` of a fresh install, from no alarms and no stamps. */
    private String pass(int day) throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Every pending alarm is cancelled and the notification stamps are cleared, so the
            // pass starts from nothing.
            am.cancel(alarm.operation);
        }
        app.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE).edit().clear().commit();
        installedDaysAgo(day);
        Notificator.rescheduleAll(app);
        return alarms().toString();
    }

    /** The pending alarms as action -> "+days HH:mm" (local time, days from today); all exact RTC. */
    private Map<String, String> alarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Map<String, String> result = new TreeMap<>();
        // Today's local day number; each alarm's day minus this gives the +N shown.
        long today = localDay(System.currentTimeMillis());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Every alarm must be a wall-clock RTC alarm with an exact window.
            assertEquals(AlarmManager.RTC, alarm.getType());
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // put returns the previous value, so asserting null fails if one action has two
            // alarms.
            assertNull(action + " twice", result.put(action, String.format(Locale.US, "+%d %02d:%02d",
                    localDay(alarm.getTriggerAtMs()) - today, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))));
        }
        return result;
    }

    private static long localDay(long time) {
        // The zone offset is added before dividing so days break at local midnight; at 03:00 UTC
        // in GMT-10 the -10 hours give the previous day.
        return (time + TimeZone.getDefault().getOffset(time)) / DAY;
    }

    private void fire(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Fires the first alarm whose saved intent has the action; the error lists all alarms
            // to show what was scheduled instead.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(am).fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no " + action + " alarm in " + alarms());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(String tag, int id) {
        // Notifications are found by the tag and id they were posted under.
        Notification notification = shadowOf(notificationManager()).getNotification(tag, id);
        assertTrue(tag + " not posted", notification != null);
        return notification;
    }

    private static Intent nextStarted(android.app.Activity activity, String className) {
        Intent intent;
        // Drains the started-activity queue, dropping intents for other classes until the wanted
        // one is found.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(className + " not started");
    }

    private String pick(Calendar day) throws Exception {
        // Seeds the Random the way the app does for that day, so the pick is repeatable.
        return pick(new Random(MSDictApp.BaseTask.seedFor(day)));
    }

    private String pick(Random random) throws Exception {
        final DictionaryManager manager = DictionaryManager.getInstance(app);
        final List<String> result = new java.util.ArrayList<>();
        // Runs a BaseTask on the manager's worker; after super.execute, articleUrl holds the
        // chosen article, which is handed back through the list while until waits for it.
        manager.runTask(new MSDictApp.BaseTask(manager.getDictionaries(), random) {
            @Override
            public void execute() {
                super.execute();
                result.add(articleUrl);
            }
        });
        TestSupport.until(() -> !result.isEmpty());
        return result.get(0);
    }
}
