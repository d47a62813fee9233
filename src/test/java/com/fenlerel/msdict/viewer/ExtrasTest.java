/*
 * Robolectric tests of MainActivity's side screens: settings, dictionary download through
 * DownloadService, about, licence agreement, help, more dictionaries, invite, camera search,
 * extras, test results and the storage permission flow. A test starts the activity through start
 * or launch, then drives it by drawer item id, preference key, dialog buttons and the intents
 * recorded by the shadow application, waiting with TestSupport.settle or TestSupport.until.
 * Download tests share a local HttpServer set up by serve, which counts requests; tearDown stops
 * it and clears the purchase flag.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.ocr.CameraTextRecognizer;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Settings, download, about, licence, help, more dictionaries, invite, camera, extras, results, permission. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * The shadow of this application records the activities and services started and the
     * permissions granted, which the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts the requests the local server has answered; the download tests expect exactly 1, so
     * the file is fetched only once, whether or not the warning appears.
     */
    private int requests;

    @After
    public void tearDown() {
        // serve sets a purchase, so it is reset here to keep it out of the next test.
        BillingManager.setPurchased(false);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * With permission false, storage stays ungranted, so the activity's rationale flow runs. The
     * licence flag is turned off before setup so that the agreement dialog does not cover the
     * screens under test.
     */
    private ActivityController<MainActivity> start(boolean permission) throws Exception {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        MSDictApp.getPreferences(app).edit().putBoolean("show_license_agreement", false).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        return c;
    }

    private MainActivity launch() throws Exception {
        return start(true).get();
    }

    private static void drawer(MainActivity activity, long id) throws Exception {
        ListView list = activity.drawerList;
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItemId(i) == id) {
                // A fresh row view from the adapter is passed with the id it reports, so the
                // list's item-click handler runs even for an item that is not on screen.
                list.performItemClick(a.getView(i, null, list), i, id);
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    private static Preference clickPreference(MainActivity activity, String key) throws Exception {
        // The settings fragment's root view is taken to be a ListView whose adapter items are the
        // Preference objects.
        ListView list = (ListView) details(activity).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (key.equals(p.getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Idles so the preference's click handling, such as toggling a checkbox or opening
                // its dialog, runs before the preference is returned.
                ShadowLooper.idleMainLooper();
                return p;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static Fragment details(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * Walks the tree depth first and collects the text of every TextView, which includes
     * subclasses such as buttons.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static AlertDialog dialog() {
        // The latest alert dialog shown in the process, which can still be one from an earlier
        // step.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        // Returns null without a dialog so that awaitDialog can poll before any dialog exists.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // the English-German sample plus the entry "zoo", padded with a comment to the given size
    private byte[] dictionary(long size) throws IOException {
        InputStream in = app.getAssets().open("dictionaries/English-German.xml");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        // The extra entry raises the entry count from 34 to 35, which assertInstalled checks, and
        // it gives a word that only the downloaded file contains.
        byte[] xml = out.toString("UTF-8").replace("</entries>",
                "<entry title=\"zoo\" category=\"Animals\"><p>der Zoo</p></entry></entries>").getBytes("UTF-8");
        // The body is filled with spaces, and the XML, an opening comment marker and a closing
        // marker at the very end are copied over them, so the file is exactly size bytes and still
        // parses. size must be at least the XML length plus 7 bytes.
        byte[] body = new byte[(int) size];
        Arrays.fill(body, (byte) ' ');
        System.arraycopy(xml, 0, body, 0, xml.length);
        System.arraycopy("<!--".getBytes("UTF-8"), 0, body, xml.length, 4);
        System.arraycopy("-->".getBytes("UTF-8"), 0, body, body.length - 3, 3);
        return body;
    }

    // serves the file at the download base URL and sets a purchase (downloads need a licence)
    private void serve(final byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                requests++;
                // Every request must ask for the English-German file, under the base URL's root.
                assertEquals("/English-German", ex.getRequestURI().getPath());
                // The exact body length is sent as the content length, so the whole padded file is
                // what the app receives.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        // Points the app's downloads at the local server; the trailing slash leaves the dictionary
        // name to be appended as the path.
        MSDictApp.getPreferences(app).edit().putString("download_base_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        BillingManager.setPurchased(true);
    }

    // the system starts the service with the intent the app sent
    private ServiceController<DownloadService> startService() {
        // Robolectric records a started service but does not run it, so the test builds the
        // service from the recorded intent and delivers it with start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.START", start.getAction());
        return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    private void awaitDialog(final MainActivity activity, final int titleId) throws Exception {
        // The service reports its state through dialogs that appear later, so this polls until the
        // newest dialog has the expected title.
        TestSupport.until(() -> activity.getString(titleId).equals(title(dialog())));
    }

    private void assertInstalled(boolean installed) {
        DictionaryManager m = DictionaryManager.getInstance(app);
        assertEquals(installed, m.getDictionaryFile("English-German").exists());
        // 35 entries with the added word, 34 for the bundled sample alone; in either case the
        // service must have stopped.
        assertEquals(installed ? 35 : 34, m.getEntryCount("English-German"));
        assertFalse(DownloadService.isRunning());
    }

    @Test
    public void settingsKeepsAChangedPreference() throws Exception {
        MainActivity activity = launch();
        View circle = activity.findViewById(R.id.imageButton);
        assertEquals(View.VISIBLE, circle.getVisibility());
        // The drawer item with id 501 opens SettingsFragment, as the next line checks.
        drawer(activity, 501);
        assertTrue(details(activity) instanceof SettingsFragment);
        // The click toggles the checkbox, which starts checked, so it is now off.
        CheckBoxPreference share = (CheckBoxPreference) clickPreference(activity, "circle_share");
        assertFalse(share.isChecked());
        activity.onBackPressed();
        TestSupport.settle();
        assertFalse(MSDictApp.getPreferences(app).getBoolean("circle_share", true));
        // After leaving settings, the stored false hides the circle button as INVISIBLE, which
        // keeps its place in the layout.
        assertEquals(View.INVISIBLE, circle.getVisibility());
        drawer(activity, 501);
        // Reopening settings builds the screen again, and the checkbox shows the stored value.
        assertFalse(((CheckBoxPreference) ((SettingsFragment) details(activity)).findPreference("circle_share")).isChecked());
    }

    // The options menu's settings item opens the settings as the drawer does.
    @Test
    public void settingsMenuItemOpensSettings() throws Exception {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        TestSupport.settle();
        assertTrue(details(activity) instanceof SettingsFragment);
    }

    // The Text size row shows the chosen size, before and after a change.
    @Test
    public void textSizeRowShowsTheChosenSize() throws Exception {
        MainActivity activity = launch();
        drawer(activity, 501);
        Preference textSize = clickPreference(activity, "TextSize");
        assertEquals("Normal", textSize.getSummary().toString());
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third choice in the size dialog is shown as Large in the summary and stored as the
        // string "5".
        sizes.performItemClick(sizes.getChildAt(2), 2, sizes.getItemIdAtPosition(2));
        TestSupport.settle();
        assertEquals("Large", textSize.getSummary().toString());
        assertEquals("5", MSDictApp.getPreferences(app).getString("TextSize", null));
    }

    @Test
    public void downloadFromSettingsWarnsThenInstalls() throws Exception {
        // One byte over WARNING_SIZE makes the service pause and ask before it installs.
        serve(dictionary(DownloadService.WARNING_SIZE + 1));
        MainActivity activity = launch();
        drawer(activity, 501);
        clickPreference(activity, "download_data");
        ServiceController<DownloadService> service = startService();
        awaitDialog(activity, R.string.message_download_warning_title);
        // The warning message gives the download size in megabytes with one decimal.
        assertTrue(message(dialog()), message(dialog()).contains("10.0 MB"));
        // The service keeps running while it waits for the answer.
        assertTrue(DownloadService.isRunning());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // OK sends a RESUME intent, which the test delivers to the same service with start id 2.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.RESUME", resume.getAction());
        service.withIntent(resume).startCommand(0, 2);
        awaitDialog(activity, R.string.message_download_ready_title);
        assertInstalled(true);
        // The installed dictionary finds the word that only the served file has.
        assertEquals("zoo", DictionaryManager.getInstance(app).lookupWordText("English-German?txt=zoo"));
    }

    @Test
    public void downloadWithoutStorageShowsNoSdCard() throws Exception {
        MainActivity activity = launch();
        // Replaces the files directory with a plain file so that nothing can be stored there; the
        // download preference then shows the no-storage dialog and starts no service.
        File files = app.getFilesDir();
        assertTrue(files.delete() && files.createNewFile());
        drawer(activity, 501);
        clickPreference(activity, "download_data");
        assertEquals(activity.getString(R.string.title_no_sd_card), title(dialog()));
        assertEquals(activity.getString(R.string.message_no_sd_card), message(dialog()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aboutShowsTheSelectedDictionary() throws Exception {
        MainActivity activity = launch();
        drawer(activity, 503);
        Fragment about = details(activity);
        assertTrue(about instanceof AboutDictionaryFragment);
        List<String> shown = texts(about.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("English-German"));
        assertTrue(shown.toString(), shown.contains("Sample data, free to use."));
    }

    @Test
    public void licenceAgreementOnFirstStart() throws Exception {
        // Unlike start, this leaves the licence flag as it is, so the agreement appears on the
        // first start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        assertEquals(app.getString(R.string.license_agreement_title), title(dialog()));
        assertTrue(message(dialog()).startsWith("END-USER LICENCE AGREEMENT"));
        // A security manager that allows everything except System.exit, which it turns into an
        // exception, so Decline can be seen ending the app without ending the test run; the old
        // manager is restored in finally.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(dialog(), DialogInterface.BUTTON_NEGATIVE);
            fail("Decline did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }

        // A second start shows the agreement again, because Decline did not turn the flag off;
        // accepting dismisses it, clears licenseShown and stores false.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        AlertDialog agreement = dialog();
        assertEquals(app.getString(R.string.license_agreement_title), title(agreement));
        click(agreement, DialogInterface.BUTTON_POSITIVE);
        assertFalse(agreement.isShowing());
        assertFalse(activity.licenseShown);
        assertFalse(MSDictApp.getPreferences(app).getBoolean("show_license_agreement", true));
    }

    @Test
    public void helpOpensUserGuideOnlineAndNetworkDialogOffline() throws Exception {
        MainActivity activity = launch();
        drawer(activity, 502);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        UserGuideActivity screen = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
        // The guide's WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/userguide/userguide.html", shadowOf(web).getLastLoadedUrl());

        // With no active network, the same drawer item starts no activity and shows the no-network
        // dialog instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawer(activity, 502);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.title_no_network), title(dialog()));
    }

    @Test
    public void moreDictionariesOpensVendorUrl() throws Exception {
        MainActivity activity = launch();
        drawer(activity, 103);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(DictionaryUrls.BASE_URLS[0]), view.getData());
    }

    @Test
    public void inviteDialogRunsCloseActionWhenClosed() throws Exception {
        MainActivity activity = launch();
        View circle = activity.findViewById(R.id.imageButton);
        // The invite dialog moves the circle button; once it closes, the button must be back
        // within half a pixel.
        float x = circle.getX();
        drawer(activity, 402);
        // Runs main-looper work scheduled up to 500 ms ahead so the dialog and the button's
        // movement can finish.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        DialogFragment invite = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("inviteFriends");
        assertTrue(invite.getDialog().isShowing());
        assertTrue(circle.getX() != x);
        click((AlertDialog) invite.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("inviteFriends"));
        assertEquals(x, circle.getX(), 0.5f);
    }

    @Test
    public void cameraWordIsSearched() throws Exception {
        ActivityController<MainActivity> main = start(true);
        SearchView search = (SearchView) main.get().findViewById(R.id.search_view);
        // The camera button is the last child of SearchView and is visible here, so the click
        // reaches its listener.
        search.getChildAt(search.getChildCount() - 1).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), camera.getComponent().getClassName());
        // Pauses and stops the main screen as it would be while the camera activity covers it.
        main.pause().stop();
        // The recognised text ends with a space, and the query that reaches the search field is
        // "bread" without it.
        CameraTextRecognizer.setRecognizedText("bread ");
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, camera).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(ocr.isFinishing());
        Intent query = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, query.getAction());
        // Delivers the search intent to the existing activity, then brings it back to the front.
        main.newIntent(query).restart().resume();
        TestSupport.settle();
        assertEquals("bread", search.getQuery().toString());
        ListView list = (ListView) details(main.get()).getView().findViewById(android.R.id.list);
        List<String> selected = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, and the row for the searched word comes back
            // activated.
            View row = list.getAdapter().getView(i, null, list);
            if (row.isActivated()) {
                selected.addAll(texts(row, new ArrayList<String>()));
            }
        }
        assertTrue(selected.toString(), selected.contains("bread"));
    }

    @Test
    public void extrasListItemsAndRandomWordOpensArticle() throws Exception {
        MainActivity activity = launch();
        ExtrasFragment extras = new ExtrasFragment();
        extras.show(activity.getSupportFragmentManager(), "extras");
        TestSupport.settle();
        List<String> items = texts(extras.getView(), new ArrayList<String>());
        assertTrue(items.toString(), items.contains(activity.getString(R.string.menu_user_guide)));
        assertTrue(items.toString(), items.contains(activity.getString(R.string.menu_about_msdict)));
        ViewGroup container = (ViewGroup) extras.getView().findViewById(R.id.extras_container);

        // about the app: the site line links the whole address it shows
        container.getChildAt(container.getChildCount() - 1).performClick();
        TextView site = (TextView) dialog().findViewById(R.id.fenlerel_site);
        android.text.style.URLSpan[] links = ((android.text.Spanned) site.getText()).getSpans(0, site.length(), android.text.style.URLSpan.class);
        assertEquals(1, links.length);
        // The link's URL is exactly the address the line shows.
        assertEquals(site.getText().toString(), links[0].getURL());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        container.getChildAt(0).performClick();
        // The first extras item opens a random word; its article pager arrives asynchronously, so
        // the test waits for it.
        TestSupport.until(() -> details(activity) instanceof ArticlePagerFragment);
    }

    @Test
    public void testResultsShowCounts() throws Exception {
        MainActivity activity = launch();
        // 10 questions and 6 correct give 60%, and the skipped line reads 1, which is 10 − 6 − 3.
        TestResultsDialogFragment.newInstance("Quiz", 10, 6, 3).show(activity.getSupportFragmentManager(), "results");
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(dialog().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Correct: 6 of 10"));
        assertTrue(shown.toString(), shown.contains("Skipped: 1 of 10"));
        assertTrue(shown.toString(), shown.contains("Score: 60%"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // OK on the results finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testResultsStayOverATurnOfTheScreen() throws Exception {
        ActivityController<MainActivity> controller = start(true);
        MainActivity turned = controller.get();
        TestResultsDialogFragment.newInstance("Quiz", 10, 6, 3).show(turned.getSupportFragmentManager(), "results");
        ShadowLooper.idleMainLooper();
        // After recreation the old instance is not finishing, the fragment manager shows the
        // dialog again in the new instance, and OK there finishes it and removes the fragment.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(turned.isFinishing());
        MainActivity activity = controller.get();
        assertTrue(dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView(), new ArrayList<String>()).contains("Correct: 6 of 10"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("results"));
    }

    @Test
    public void storagePermissionRationaleThenSettingsDialog() throws Exception {
        // Without the permission, start shows the rationale snackbar and requests the permission
        // at once.
        MainActivity activity = start(false).get();
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_external_storage_rationale), snackbar.getText().toString());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Thread.sleep(700);
        // -1 is PERMISSION_DENIED; the first denial shows the rationale in a dialog, and the
        // second one shows the dialog that leads to the app's settings.
        activity.onRequestPermissionsResult(1, storage, new int[] {-1});
        assertEquals(activity.getString(R.string.permission_external_storage_rationale), message(dialog()));
        // Clears earlier recorded starts so the next started activity is the settings intent.
        shadowOf(activity).clearNextStartedActivities();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(1, storage, new int[] {-1});
        assertEquals(activity.getString(R.string.permission_external_storage_rationale_dialog), message(dialog()));
        shadowOf(activity).clearNextStartedActivities();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
    }

    @Test
    public void downloadPromptAtWarningSizeInstallsWithoutWarning() throws Exception {
        // A file of exactly WARNING_SIZE installs without the warning; tapping list row 1 brings
        // up the prompt to download the whole dictionary.
        serve(dictionary(DownloadService.WARNING_SIZE));
        MainActivity activity = launch();
        ListView list = (ListView) details(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        awaitDialog(activity, R.string.title_download_whole_dict);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        startService();
        awaitDialog(activity, R.string.message_download_ready_title);
        assertEquals(1, requests);
        assertInstalled(true);
    }

    @Test
    public void downloadStoppedAtTheWarningInstallsNothing() throws Exception {
        serve(dictionary(DownloadService.WARNING_SIZE + 1));
        MainActivity activity = launch();
        drawer(activity, 501);
        clickPreference(activity, "download_data");
        ServiceController<DownloadService> service = startService();
        awaitDialog(activity, R.string.message_download_warning_title);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        TestSupport.settle();
        // The request was made before the warning, and STOP leaves no dictionary and no partial
        // file behind.
        assertEquals(1, requests);
        assertInstalled(false);
        assertFalse(new File(DictionaryManager.getInstance(app).getDictionaryFile("English-German") + ".part").exists());
    }
}
