package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buy dialog, trial and ads, redeeming a code and rating the app, then the rules they
 * rest on: the trial days at their edges, the upgrade item's label, when ads show.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private static final long DAY = 24L * 3600L * 1000L;

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        BillingManager.setPurchased(false);
        setStatic(EventTracker.class, "instance", null);
        setStatic(RatePrompt.class, "prefs", null);
        MSDictApp.premium = false;
        MSDictApp.promoShown = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app as the launcher does and accepts the licence agreement of the first start. */
    private MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.settle();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        return activity;
    }

    private static int drawerPosition(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private static void clickDrawer(MainActivity activity, long id) throws Exception {
        ListView list = activity.drawerList;
        int position = drawerPosition(list, id);
        assertTrue("drawer item " + id, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
        TestSupport.settle();
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Moves the recorded install day back, as if the app was installed that many days ago. */
    private static void installedDaysAgo(Context context, int days) {
        context.getSharedPreferences("registration", Context.MODE_PRIVATE).edit()
                .putInt("install-day", EventTracker.currentDay() - days).commit();
    }

    // Drawer 104 opens the buy dialog with the trial days left; Buy leaves the app unpaid.
    @Test
    public void upgradeItemOpensBuyDialogAndBuyLeavesAppUnpaid() throws Exception {
        MainActivity activity = launch();
        clickDrawer(activity, 104);

        View buyView = dialog(activity, "Buy fragment").getView();
        assertEquals("Trial days left: 30", text(buyView, R.id.trial_days));
        View buy = buyView.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Go Premium", ((TextView) buy).getText().toString());

        buy.performClick();
        TestSupport.settle();
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(MSDictApp.isProUser(activity));
        assertTrue(drawerPosition(activity.drawerList, 104) >= 0);
    }

    // The redeem link of the buy dialog; an empty code is refused here, a typed one by the server.
    @Test
    public void redeemCodeFromBuyDialogIsRefused() throws Exception {
        MainActivity activity = launch();
        clickDrawer(activity, 104);
        dialog(activity, "Buy fragment").getView().findViewById(R.id.redeem_code).performClick();
        TestSupport.settle();

        AlertDialog redeem = (AlertDialog) dialog(activity, "RedeemDialog").getDialog();
        View send = redeem.getButton(AlertDialog.BUTTON_POSITIVE);
        send.performClick();
        TestSupport.settle();
        assertEquals("Type the code first.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        ((EditText) redeem.findViewById(R.id.redeem_code_input)).setText("ABCD-1234");
        send.performClick();
        TestSupport.settle();
        assertEquals("The code was not accepted.", ShadowToast.getTextOfLatestToast());
        assertTrue(redeem.isShowing());
        assertFalse(EventTracker.getInstance().isRegistered());
        assertFalse(MSDictApp.isRegistered(activity));
    }

    /** Taps the buy dialog's redeem link, then Cancel in the redeem dialog, which closes both. */
    private static void cancelRedeem(MainActivity activity) throws Exception {
        dialog(activity, "Buy fragment").getView().findViewById(R.id.redeem_code).performClick();
        TestSupport.settle();
        ((AlertDialog) dialog(activity, "RedeemDialog").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertNull(dialog(activity, "Buy fragment"));
    }

    // The buy dialog outlives a turned screen and closes with the redeem dialog's Cancel;
    // in trial the app goes on, once the trial is over it ends.
    @Test
    public void buyDialogClosedAfterTurnOrByRedeemCancelKeepsTheTrialCheck() throws Exception {
        MainActivity activity = launch();
        clickDrawer(activity, 104);
        controller.recreate();
        TestSupport.settle();
        assertFalse(activity.isFinishing());
        activity = controller.get();
        cancelRedeem(activity);
        assertFalse(activity.isFinishing());

        installedDaysAgo(activity, 30);
        clickDrawer(activity, 104);
        cancelRedeem(activity);
        assertTrue(activity.isFinishing());
    }

    // Three days after the first launch the upgrade item brings the rate prompt, whose "rate
    // now" opens the market (drawer 401 too); an update restarts the three days.
    @Test
    public void ratePromptAfterThreeDaysOpensMarket() throws Exception {
        MainActivity activity = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        assertTrue(firstLaunch > 0);
        prefs.edit().putLong("date_firstlaunch", firstLaunch - 3 * DAY).putInt("savedVersionCode", 0).commit();
        clickDrawer(activity, 104);
        assertNull(dialog(activity, "Rate Dialog Fragment"));
        dialog(activity, "Buy fragment").dismiss();

        prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - 3 * DAY).commit();
        clickDrawer(activity, 104);
        assertNull(dialog(activity, "Buy fragment"));
        dialog(activity, "Rate Dialog Fragment").getView().findViewById(R.id.rate_now).performClick();
        TestSupport.settle();
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.fenlerel.msdict.viewer", market.getDataString());

        // rated: the upgrade item opens the buy dialog again; the drawer's rate item still rates
        clickDrawer(activity, 104);
        assertNotNull(dialog(activity, "Buy fragment"));
        clickDrawer(activity, 401);
        dialog(activity, "Rate Dialog Fragment").getView().findViewById(R.id.rate_now).performClick();
        TestSupport.settle();
        assertEquals("market://details?id=com.fenlerel.msdict.viewer",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    // Rule: the trial lasts the dictionary's 30 days, never more; on its last day closing
    // the buy dialog keeps the app, once it is over closing the buy dialog ends the activity.
    @Test
    public void trialDaysAtTheirEdges() throws Exception {
        MainActivity activity = launch();
        installedDaysAgo(activity, -400); // a clock set back after installing
        clickDrawer(activity, 104);
        DialogFragment buy = dialog(activity, "Buy fragment");
        assertEquals("Trial days left: 30", text(buy.getView(), R.id.trial_days));
        buy.getDialog().cancel();
        TestSupport.settle();

        installedDaysAgo(activity, 29);
        clickDrawer(activity, 104);
        buy = dialog(activity, "Buy fragment");
        assertEquals("Trial days left: 1", text(buy.getView(), R.id.trial_days));
        buy.getDialog().cancel();
        TestSupport.settle();
        assertFalse(activity.isFinishing());

        installedDaysAgo(activity, 30);
        clickDrawer(activity, 104);
        buy = dialog(activity, "Buy fragment");
        assertEquals("No trial days left", text(buy.getView(), R.id.trial_days));
        buy.getDialog().cancel();
        TestSupport.settle();
        assertTrue(activity.isFinishing());
    }

    /** Shows the about dialog in registration mode, as MainActivity does without billing, and taps Close. */
    private static void closeRegistrationAbout(MainActivity activity) throws Exception {
        DialogFragment about = AboutDictionaryFragment.newInstance(
                DictionaryManager.getInstance(activity).getSelectedDictionary(), true);
        about.show(activity.getSupportFragmentManager(), "AboutDictionaryFragment");
        TestSupport.settle();
        ViewGroup content = (ViewGroup) ((ViewGroup) about.getView()).getChildAt(0);
        TextView close = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(activity.getString(R.string.btn_close), close.getText().toString());
        close.performClick();
        TestSupport.settle();
    }

    // Rule: the about dialog in registration mode closes over a running trial; once the trial is
    // over its Close ends the app, as the buy dialog does.
    @Test
    public void registrationAboutCloseEndsTheAppOnlyAfterTheTrial() throws Exception {
        MainActivity activity = launch();
        closeRegistrationAbout(activity);
        assertFalse(activity.isFinishing());
        installedDaysAgo(activity, 30);
        closeRegistrationAbout(activity);
        assertTrue(activity.isFinishing());
    }

    /** Installs the dictionary English-German with its header edited, as a download would. */
    private static void installDictionary(Context context, String from, String to) throws Exception {
        String xml;
        try (InputStream in = context.getAssets().open("dictionaries/English-German.xml")) {
            xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        DictionaryManager manager = DictionaryManager.getInstance(context);
        manager.getDictionaryFile("English-German").getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(manager.getDictionaryFile("English-German"))) {
            out.write(xml.replace(from, to).getBytes("UTF-8"));
        }
        DictionaryManager.clearCache(context);
        manager.load();
    }

    private static String upgradeLabel(Context context) {
        DrawerAdapter adapter = new DrawerAdapter(context);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == 104) {
                return ((DrawerEntry) adapter.getItem(i)).getTitle();
            }
        }
        return null;
    }

    // Rule: the upgrade item's label follows the edition; it goes once premium, except that WordNet's
    // ad removal is offered until it is bought.
    @Test
    public void upgradeItemLabelFollowsEdition() throws Exception {
        MainActivity activity = launch();
        assertEquals("Get full version", upgradeLabel(activity));

        installDictionary(activity, "go-premium=\"false\"", "go-premium=\"true\"");
        assertEquals("Go Premium", upgradeLabel(activity));

        installDictionary(activity, "<vendor>Sample Dictionaries</vendor>", "<vendor>WordNet</vendor>");
        assertEquals("Remove ads", upgradeLabel(activity));
        MSDictApp.getPreferences(activity).edit().putBoolean("isPremium", true).commit();
        assertEquals("Remove ads", upgradeLabel(activity));
        BillingManager.setPurchased(true);
        assertNull(upgradeLabel(activity));
    }

    /** The ad slot under the article of a word opened through an intent; null without one. */
    private View articleAdSlot(MainActivity activity) throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?txt=cat")));
        TestSupport.settle();
        return activity.findViewById(R.id.native_ad);
    }

    // Rule: ads show while the user is not premium, and on no fill the house banner takes the ad's
    // place (the main window's banner and the article's slot); a purchase takes the ads, the upgrade
    // item and the go-premium banner away.
    @Test
    public void adsShowOnlyWhileNotPremium() throws Exception {
        MainActivity activity = launch();
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_view);
        assertNotNull(activity.adView);
        assertNull(activity.adView.getParent());
        assertSame(main, activity.adBanner.getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_go_premium).getVisibility());
        activity.adBanner.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        ViewGroup slot = (ViewGroup) ((ViewGroup) articleAdSlot(activity)).getChildAt(0);
        assertTrue(slot.getChildAt(0) instanceof ImageView);

        BillingManager.setPurchased(true);
        MainActivity premium = launch();
        assertNull(premium.adView);
        assertNull(premium.adBanner);
        assertEquals(-1, drawerPosition(premium.drawerList, 104));
        assertEquals(View.GONE, premium.findViewById(R.id.banner_go_premium).getVisibility());
        assertNull(articleAdSlot(premium));
    }
}
