/*
 * Drives ArticlePreviewService in three ways and checks the RemoteViews it returns by applying
 * them and inspecting the result. A calling app can bind and send a Message (ask), or start the
 * service with ACTION_SEARCH and get the views back through a PendingIntent. The home-screen
 * widget can also start it with word-of-the-day and random-word intents (showWidget,
 * clickContent). Rendered previews are checked pixel by pixel. inkBands splits a bitmap into runs
 * of painted rows, which are counted as article lines and used to choose a cut height.
 * shownArticle and articleText walk the activity's view tree to read the article text on the
 * visible pager page.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Article previews for other apps, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewTest.ProviderWidgets.class)
public class PreviewTest {

    /**
     * Prefix of the keys the service reads. Bound requests carry them in the Message bundle, and
     * started requests carry them as intent extras. REPLY_KEY is the bundle key under which a
     * bound reply carries its RemoteViews.
     */
    private static final String EXTRA = "com.fenlerel.msdict.preview.extra.";
    private static final String REPLY_KEY = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";

    /**
     * Serves as the context for applying RemoteViews and as the shadowed application that records
     * started activities, services and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by ask so that a test can check afterwards that sending replies did not stop the bound
     * service.
     */
    private ArticlePreviewService boundService;

    /** AppWidgetManager.updateAppWidget(provider, views) sets the views of every widget of that provider. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgets extends ShadowAppWidgetManager {
        /**
         * Passes the provider-wide call on to the id-based overload for all of the provider's
         * widget ids. Without this, showWidget's getViewFor would not see views that the service
         * sets through the provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    // --- previews for other apps

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boundServiceRepliesWithRenderedArticle() throws Exception {
        // The request asks for 300 by 400 pixels and sets the text colour to Color.BLUE.
        View preview = ask("English-German", "cat", 300, 400);

        // When the article is rendered as an image, the text view for messages is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.text).getVisibility());
        Bitmap bitmap = bitmapOf(preview);
        assertEquals(300, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        // "cat", "noun", "die Katze ...", "The cat sleeps. ...", "See also: ..." in the caller's colour
        assertEquals(5, inkBands(bitmap).size());
        // Color.BLUE has zero red and green, so every painted pixel must also have none. Alpha may
        // vary at glyph edges, so only pixels with some alpha are checked.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) != 0) {
                    assertEquals(0, Color.red(p) + Color.green(p));
                }
            }
        }
        // Tapping the preview opens the article by its entry index in the requested dictionary.
        preview.findViewById(R.id.article_preview).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("English-German?idx=9", open.getDataString());
        // a bound service is not stopped by its replies
        assertFalse(shadowOf(boundService).isStoppedBySelf());
    }

    @Test
    public void searchIntentDeliversPreviewThroughPendingIntent() throws Exception {
        // This is the started path: the query comes from SearchManager.QUERY, and the views go
        // back by sending the caller's PendingIntent with the views under the given key.
        Intent request = new Intent(Intent.ACTION_SEARCH, null, app, ArticlePreviewService.class);
        request.putExtra(SearchManager.QUERY, "dog");
        request.putExtra(EXTRA + "DICTIONARY_ID", "English-German");
        request.putExtra(EXTRA + "RESULT_PENDING_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("com.example.caller.PREVIEW"), 0));
        request.putExtra(EXTRA + "RESULT_REMOTEVIEWS_KEY", "preview");
        Bundle context = new Bundle();
        context.putString("caller.word", "dog");
        request.putExtra(EXTRA + "RESULT_BUNDLE", context);
        // Start id 5 is checked later, because the service must stop itself with the id of the
        // start it served.
        ShadowService service = startService(request, 5);

        // The reply is built in the background, so the test polls the recorded broadcasts.
        TestSupport.until(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.caller.PREVIEW", result.getAction());
        // the caller's bundle comes back beside the preview
        assertEquals("dog", result.getStringExtra("caller.word"));
        View preview = ((RemoteViews) result.getParcelableExtra("preview")).apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.image).getVisibility());
        // No preferred width is given, so the width is 320 density-independent pixels. For
        // example, density 2 gives 640 pixels, and a delta of 1 allows for rounding.
        assertEquals(320 * app.getResources().getDisplayMetrics().density, bitmapOf(preview).getWidth(), 1);
        TestSupport.until(service::isStoppedBySelf);
        assertEquals(5, service.getStopSelfId());
    }

    // --- the home-screen widget

    @Test
    public void widgetUpdateShowsWordOfTheDay() throws Exception {
        View widget = showWidget();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.text).getVisibility());

        // the same word as the app's word of the day screen
        MSDictApp.premium = true;
        // The finally block puts the static premium flag back, so later tests start as a
        // non-premium user.
        try {
            final WordDayActivity screen = Robolectric.buildActivity(WordDayActivity.class).setup().get();
            final String[] day = new String[1];
            // Polls the screen's fragments until a WordDayArticleFragment has an articleUrl. The
            // one-element array lets the lambda hand the value out.
            TestSupport.until(() -> {
                for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
                    if (f instanceof WordDayArticleFragment) {
                        day[0] = ((WordDayArticleFragment) f).articleUrl;
                    }
                }
                return day[0] != null;
            });
            // The widget's content tap must open the same article URL that the word of the day
            // screen shows.
            assertEquals(day[0], clickContent(widget).getDataString());
        } finally {
            MSDictApp.premium = false;
        }
    }

    @Test
    public void widgetRandomButtonShowsAnotherWord() throws Exception {
        View widget = showWidget();
        String dayWord = clickContent(widget).getDataString();
        String shown = dayWord;
        // a random pick may hit the same entry; a few presses must show another one
        for (int i = 0; i < 8 && shown.equals(dayWord); i++) {
            // Each pass taps the random button, runs the RANDOM_WORD intent it started on a new
            // service, and waits for that service to stop itself before it reads the new content
            // target. There are at most 8 passes, and the loop ends as soon as a different word
            // shows.
            widget.findViewById(R.id.random_word).performClick();
            Intent random = shadowOf(app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.RANDOM_WORD", random.getAction());
            ShadowService service = startService(random, 1);
            TestSupport.until(service::isStoppedBySelf);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.image).getVisibility());
            shown = clickContent(widget).getDataString();
        }
        assertNotEquals(dayWord, shown);
    }

    @Test
    public void widgetSearchButtonOpensMainActivityToLocate() throws Exception {
        View widget = showWidget();
        widget.findViewById(R.id.search).performClick();
        Intent locate = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenlerel.msdict.intent.action.LOCATE", locate.getAction());
        assertEquals(MainActivity.class.getName(), locate.getComponent().getClassName());

        // the headword list with the search field focused, on a cold start and over an open article
        Intent again = new Intent(locate);
        // Cold start with the LOCATE intent that the widget's search button produced.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, locate).setup();
        MainActivity main = controller.get();
        TestSupport.settle();
        assertReadyToType(main);
        // An article opened through a msdict: intent covers the headword list. Delivering the
        // LOCATE intent again must bring the list back with focus.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?txt=cat")));
        TestSupport.settle();
        controller.newIntent(again);
        TestSupport.settle();
        assertReadyToType(main);
    }

    /**
     * The details pane must hold the search results, and the focused view must be an EditText that
     * is a direct child of the search view.
     */
    private static void assertReadyToType(MainActivity main) {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof SearchResultsFragment);
        View focused = main.getWindow().getDecorView().findFocus();
        assertTrue(focused instanceof android.widget.EditText && focused.getParent() == main.findViewById(R.id.search_view));
    }

    @Test
    public void widgetContentClickOpensArticle() throws Exception {
        Intent open = clickContent(showWidget());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Resolving the data string back to a headword proves that the widget points at a real
        // entry.
        String headword = DictionaryManager.getInstance(app).lookupWordText(open.getDataString());
        assertNotNull(headword);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Waits until the article on screen starts with the headword followed by a newline, that
        // is, with the headword as its first line.
        TestSupport.until(() -> {
            String text = shownArticle(main.getWindow().getDecorView());
            return text != null && text.startsWith(headword + "\n");
        });
    }

    // --- rules

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longArticleIsCutAfterTheLastWholeLine() throws Exception {
        // Picks a height in the middle of the third painted band. For example, if the third line
        // spans rows 60 to 80, the height is 70. The cut render must then match rows 0 to 59
        // exactly and leave rows 60 to 69 transparent, because a partly fitting line is dropped.
        Bitmap full = bitmapOf(ask("English-German", "cat", 300, 400));
        List<int[]> bands = inkBands(full);
        int[] third = bands.get(2);
        int height = (third[0] + third[1]) / 2;

        Bitmap cut = bitmapOf(ask("English-German", "cat", 300, height));
        assertEquals(height, cut.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < 300; x++) {
                int expected = y < third[0] ? full.getPixel(x, y) : 0;
                assertEquals("pixel " + x + "," + y, expected, cut.getPixel(x, y));
            }
        }
    }

    @Test
    public void notFoundAndErrorReplies() throws Exception {
        // A word that is not in the dictionary gives a text reply. The word appears quoted in the
        // message, and the caller's TEXT_COLOR is used.
        View missing = ask("English-German", "zebra", 300, 400);
        TextView text = missing.findViewById(R.id.text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, missing.findViewById(R.id.image).getVisibility());
        assertEquals(app.getString(R.string.word_not_found, "\"zebra\""), text.getText().toString());
        assertEquals(Color.BLUE, text.getCurrentTextColor());

        // An unknown dictionary id gives the general error label instead of a not-found message.
        View error = ask("Nowhere", "cat", 300, 400);
        assertEquals(app.getString(R.string.label_preview_error),
                ((TextView) error.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, error.findViewById(R.id.image).getVisibility());

        // a start without an action is refused: the service stops itself
        ShadowService idle = startService(new Intent(app, ArticlePreviewService.class), 3);
        // The start uses start id 3 and the intent has no action.
        assertTrue(idle.isStoppedBySelf());
        assertEquals(3, idle.getStopSelfId());
    }

    // --- helpers

    /** Binds the service as a calling app does, sends what=0 and returns the reply's views. */
    private View ask(String dictionary, String word, int width, int height) throws Exception {
        // The reply handler runs on the main looper and collects each reply's data bundle.
        final List<Bundle> replies = new ArrayList<Bundle>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.getData());
            }
        });
        // Creates the service and binds it through onBind, then wraps the binder in a Messenger,
        // as a calling app would.
        boundService = Robolectric.buildService(ArticlePreviewService.class).create().get();
        Messenger service = new Messenger(boundService.onBind(new Intent(app, ArticlePreviewService.class)));
        Message msg = Message.obtain(null, 0);
        Bundle data = new Bundle();
        data.putString(EXTRA + "DICTIONARY_ID", dictionary);
        data.putString("query", word);
        data.putInt(EXTRA + "PREFERRED_WIDTH", width);
        // The keys are written exactly as the service reads them.
        data.putInt(EXTRA + "PREFERRED_HEGHT", height);
        data.putInt(EXTRA + "TEXT_COLOR", Color.BLUE);
        msg.setData(data);
        msg.replyTo = replyTo;
        service.send(msg);
        // The service replies asynchronously, so the test polls until a reply arrives and then
        // uses only the first one.
        TestSupport.until(() -> !replies.isEmpty());
        RemoteViews views = replies.get(0).getParcelable(REPLY_KEY);
        return views.apply(app, new FrameLayout(app));
    }

    /**
     * Builds a new service for the intent and delivers one start command with flags 0 and the
     * given id. The returned shadow shows whether and with which id the service stopped itself.
     */
    private ShadowService startService(Intent intent, int startId) {
        return shadowOf(Robolectric.buildService(ArticlePreviewService.class, intent)
                .create().startCommand(0, startId).get());
    }

    /** Places the widget (the system sends its update) and runs the service the update starts. */
    private View showWidget() throws Exception {
        // Creating the widget makes the system start the update service. The test takes that
        // started intent and runs it itself, then waits for the service to stop before it reads
        // the widget's views.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FeaturedWordsWidget.class, R.layout.app_widget);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", update.getAction());
        ShadowService service = startService(update, 1);
        TestSupport.until(service::isStoppedBySelf);
        return widgets.getViewFor(id);
    }

    /**
     * Taps the widget's content area and returns the activity intent that the tap started.
     */
    private Intent clickContent(View widget) {
        widget.findViewById(R.id.content).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Expects the image view to hold a BitmapDrawable, so another drawable type fails the test
     * with a ClassCastException.
     */
    private static Bitmap bitmapOf(View preview) {
        ImageView image = preview.findViewById(R.id.image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** First and last row of each run of rows that hold any painted pixel. */
    private static List<int[]> inkBands(Bitmap bitmap) {
        // The outer loop runs one row past the bottom. At y equal to the height the inner loop is
        // skipped, ink stays false, and a band that reaches the last row is closed. For example,
        // on a 10-row bitmap painted rows 8 to 9 give {8, 9}. The inner loop stops at the first
        // painted pixel of a row.
        List<int[]> bands = new ArrayList<int[]>();
        int start = -1;
        for (int y = 0; y <= bitmap.getHeight(); y++) {
            boolean ink = false;
            for (int x = 0; y < bitmap.getHeight() && x < bitmap.getWidth() && !ink; x++) {
                ink = Color.alpha(bitmap.getPixel(x, y)) != 0;
            }
            if (ink && start < 0) {
                start = y;
            } else if (!ink && start >= 0) {
                bands.add(new int[] {start, y - 1});
                start = -1;
            }
        }
        return bands;
    }

    /** Text of the article page the pager shows, or null. */
    private static String shownArticle(View view) {
        // Among the pager's children, the page on screen is the one whose left edge equals the
        // pager's scroll offset and whose width is above zero. If no page matches, the search
        // falls through and returns null.
        if (view instanceof ViewPager) {
            ViewGroup pager = (ViewGroup) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0) {
                    return articleText(page);
                }
            }
        } else if (view instanceof ViewGroup) {
            // The search is depth-first and the first article found wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = shownArticle(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static String articleText(View view) {
        // Returns the text of the first ArticleView in the page's subtree, or null when the page
        // has none.
        if (view instanceof ArticleView) {
            return ((ArticleView) view).getText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = articleText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
