/*
 * Builds article previews as RemoteViews and returns them along three paths: bound clients get
 * them through their Messenger, search intents through a caller-supplied PendingIntent, and the
 * word-of-the-day and random-word actions through the home screen widget. Each path wraps its
 * request in a DictionaryLoadCallback subclass and passes it to the shared DictionaryManager. Each
 * result becomes either text (not found, error, loading) or a bitmap drawn by renderArticle.
 * Started requests keep their startId so each can end with stopSelf(startId).
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.layout.ArticleLayout;
import com.fenlerel.layout.LayoutBox;
import com.fenlerel.layout.ViewRect;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager.DictionaryLoadCallback;
import com.fenlerel.msdict.viewer.views.PreviewCanvas;

import java.util.Calendar;
import java.util.Random;

public class ArticlePreviewService extends Service {

    static boolean enabled = true;

    /**
     * Defaults are in density-independent pixels; onCreate rewrites both in place to device
     * pixels, so anything reading them after onCreate gets pixels, e.g. 320 becomes 640 at density
     * 2.0.
     */
    int preferredWidth = 320;
    int preferredHeight = 120;

    /**
     * Created lazily by onBind and reused for every binding; onDestroy clears it.
     */
    Messenger messenger;

    /**
     * Result sink for bound requests from RequestHandler: each outcome becomes an article_preview
     * RemoteViews sent back through replyTo. Size and color start from the service's pixel
     * defaults and magenta, and handleRequest overrides them with the setters before loading.
     */
    class MessengerCallback extends DictionaryLoadCallback {

        /**
         * These initializers read preferredWidth and preferredHeight when the callback is
         * constructed, which is after onCreate, so they start as pixel values.
         */
        int width = preferredWidth;
        int height = preferredHeight;
        int textColor = Color.MAGENTA;

        Messenger replyTo;
        String query;

        MessengerCallback(Messenger replyTo, String dictUrl) {
            super(dictUrl);
            this.replyTo = replyTo;
        }

        public void setWidth(int w) {
            width = w;
        }

        public void setHeight(int h) {
            height = h;
        }

        public void setTextColor(int c) {
            textColor = c;
        }

        @Override
        public void onQueryWord(String word) {
            // Stores the looked-up word for onNotFound; the other outcomes do not use it.
            query = word;
        }

        @Override
        public void onNotFound(String dictUrl) {

            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.VISIBLE);
            // Only one of text and image is visible at a time: the not-found and error paths show
            // text and hide the image, and the article path does the reverse.
            rv.setViewVisibility(R.id.image, View.GONE);
            // Update the text
            rv.setTextColor(R.id.text, textColor);
            // The query is wrapped in double quotes before formatting, so a query of cat is passed
            // to word_not_found as "cat" with the quotes included.
            String wordNotFound = getResources().getString(R.string.word_not_found, "\"" + query + "\"");
            rv.setTextViewText(R.id.text, wordNotFound);

            reply(rv);
        }

        @Override
        public void onArticleLoaded(String title, ArticleContent content, String articleUrl) {
            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.GONE);
            rv.setViewVisibility(R.id.image, View.VISIBLE);

            // Render the article to a new bitmap
            SizedPreviewView pw = new SizedPreviewView(ArticlePreviewService.this, textColor);
            // The bitmap is drawn at the requested pixel size; SizedPreviewView paints all text in
            // textColor over a transparent background, so the client's own background shows
            // through.
            Bitmap b = renderArticle(pw, content, width, height);

            rv.setImageViewBitmap(R.id.image, b);
            // Tapping the preview opens the loaded article in MainActivity through
            // createContentIntent.
            rv.setOnClickPendingIntent(R.id.article_preview, createContentIntent(articleUrl));

            reply(rv);
        }

        @Override
        public void onError(Throwable e) {
            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.VISIBLE);
            rv.setViewVisibility(R.id.image, View.GONE);

            // Update the text
            rv.setTextColor(R.id.text, textColor);
            // Errors get a fixed label; the Throwable is neither shown nor logged here.
            String errorText = getResources().getString(R.string.label_preview_error);
            rv.setTextViewText(R.id.text, errorText);
            reply(rv);
        }

        void reply(RemoteViews rv) {

            // Message.obtain takes a message from the global pool; the RemoteViews travels as a
            // Parcelable in its data bundle under the response key, which PendingResultCallback
            // also uses as its default result key.
            Message replyMessage = Message.obtain();
            Bundle data = new Bundle();
            data.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", rv);
            replyMessage.setData(data);
            try {
                // If the client's process is gone, send throws RemoteException; the reply is lost
                // and only the stack trace is printed.
                replyTo.send(replyMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The service is bound here; stopSelf() would also end the started requests
            // running beside this one.
        }
    }

    /**
     * Result sink for the SEARCH action of onStartCommand: each outcome becomes an article_preview
     * RemoteViews delivered by firing the caller's PendingIntent, and onFinished ends this start
     * request.
     */
    class PendingResultCallback extends DictionaryLoadCallback {
        int startId;
        boolean finished = false;

        String query;
        int textColor;
        /**
         * Unlike MessengerCallback these have no setters, so search results are always drawn at
         * the service's preferred pixel size.
         */
        int bitmapWidth = preferredWidth;
        int bitmapHeight = preferredHeight;
        PendingIntent resultIntent;
        final String resultKey;
        Bundle resultExtras;

        PendingResultCallback(
                int startId,
                PendingIntent resultIntent,
                String resultKey,
                Bundle resultExtras,
                String dictUrl,
                int textColor) {
            super(dictUrl);
            this.startId = startId;
            this.resultIntent = resultIntent;
            this.resultKey = resultKey;
            this.resultExtras = resultExtras;
            this.textColor = textColor;
        }

        @Override
        public void onFinished() {
            super.onFinished();
            // stopSelf(startId) stops the service only if no later start request has arrived and
            // no client is bound, so concurrent searches, widget updates or bindings keep it
            // running.
            stopSelf(startId);
        }

        @Override
        public void onQueryWord(String word) {
            query = word;
        }

        @Override
        public void onNotFound(String dictUrl) {

            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.VISIBLE);
            rv.setViewVisibility(R.id.image, View.GONE);

            // Update the text
            rv.setTextColor(R.id.text, textColor);
            String wordNotFound = getResources().getString(R.string.word_not_found, "\"" + query + "\"");
            rv.setTextViewText(R.id.text, wordNotFound);

            sendResult(rv);
        }

        @Override
        public void onArticleLoaded(String title, ArticleContent content, String articleUrl) {
            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.GONE);
            rv.setViewVisibility(R.id.image, View.VISIBLE);

            // Render the article to a new bitmap
            SizedPreviewView pw = new SizedPreviewView(ArticlePreviewService.this, textColor);
            Bitmap b = renderArticle(pw, content, bitmapWidth, bitmapHeight);

            rv.setImageViewBitmap(R.id.image, b);
            rv.setOnClickPendingIntent(R.id.article_preview, createContentIntent(articleUrl));

            sendResult(rv);
        }

        @Override
        public void onError(Throwable e) {
            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.VISIBLE);
            rv.setViewVisibility(R.id.image, View.GONE);

            // Update the text
            rv.setTextColor(R.id.text, textColor);
            String errorText = getResources().getString(R.string.label_preview_error);
            rv.setTextViewText(R.id.text, errorText);

            sendResult(rv);
        }

        void sendResult(RemoteViews rv) {
            try {
                Intent result = new Intent();
                if (resultExtras != null) {
                    // The caller's extras go in first, so the RemoteViews under resultKey wins if
                    // the same key appears in both.
                    result.putExtras(resultExtras);
                }
                result.putExtra(resultKey, rv);
                // The filled-in intent is merged into the caller's PendingIntent as fill-in data;
                // if that PendingIntent was cancelled, the exception is only printed and the
                // result is lost.
                resultIntent.send(ArticlePreviewService.this, 0, result);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives the FeaturedWordsWidget: it shows a loading text, then the rendered article or the
     * error text, and every update rewires the widget's buttons through updateWidget. onFinished
     * ends its start request.
     */
    class WidgetCallback extends DictionaryLoadCallback {

        int startId;

        WidgetCallback(int startId, String dictUrl) {
            super(dictUrl);
            this.startId = startId;
        }

        @Override
        public void onFinished() {
            super.onFinished();
            stopSelf(startId);
        }

        @Override
        public void onArticleLoaded(String title, ArticleContent content, String articleUrl) {
            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);

            // Render the article to a new bitmap
            PreviewCanvas pw = new PreviewCanvas(ArticlePreviewService.this);
            // Widget articles use a plain PreviewCanvas with its own colors at the service's
            // preferred pixel size, not the caller-chosen text color of the other callbacks.
            Bitmap b = renderArticle(pw, content, preferredWidth, preferredHeight);

            // Show the image view.
            rv.setViewVisibility(R.id.text, View.GONE);
            rv.setViewVisibility(R.id.image, View.VISIBLE);
            rv.setImageViewBitmap(R.id.image, b);

            updateWidget(rv, articleUrl);
        }

        // A word that is not there shows the error text instead of staying on "Loading".
        @Override
        public void onNotFound(String dictUrl) {
            onError(null);
        }

        @Override
        public void onLoading() {
            // The base runs first; then the widget shows the loading label, and its content click
            // opens MainActivity with no article.
            super.onLoading();

            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);

            rv.setViewVisibility(R.id.text, View.VISIBLE);
            rv.setViewVisibility(R.id.image, View.GONE);

            String loading = getResources().getString(R.string.label_loading);
            rv.setTextViewText(R.id.text, loading);

            updateWidget(rv, null);
        }

        @Override
        public void onError(Throwable e) {
            // Create the remote views object
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);

            // Show the text view.
            rv.setViewVisibility(R.id.text, View.VISIBLE);
            rv.setViewVisibility(R.id.image, View.GONE);

            // Update the text
            String errorText = getResources().getString(R.string.label_preview_error);
            rv.setTextViewText(R.id.text, errorText);

            updateWidget(rv, null);
        }

        /**
         * Every update replaces the whole widget layout, so all click targets are set again each
         * time. The random-word and word-of-the-day buttons restart this service with those
         * actions, and search opens MainActivity; with request code 0 for each, the PendingIntents
         * stay distinct because their actions differ.
         */
        void updateWidget(RemoteViews rv, String articleUrl) {
            // Setup the click action.
            Intent intentRandom = new Intent(
                    "com.fenlerel.msdict.RANDOM_WORD",
                    null,
                    getApplicationContext(),
                    ArticlePreviewService.class);
            PendingIntent pendingRandomintent = PendingIntent.getService(
                    getApplicationContext(),
                    0,
                    intentRandom,
                    0);
            rv.setOnClickPendingIntent(R.id.random_word, pendingRandomintent);

            Intent intenetSearch = new Intent(
                    "com.fenlerel.msdict.intent.action.LOCATE",
                    null,
                    getApplicationContext(),
                    MainActivity.class);
            PendingIntent pendingSearchIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    intenetSearch,
                    0);
            rv.setOnClickPendingIntent(R.id.search, pendingSearchIntent);

            Intent intentWOTD = new Intent(
                    "com.fenlerel.msdict.WORD_OF_THE_DAY",
                    null,
                    getApplicationContext(),
                    ArticlePreviewService.class);
            PendingIntent pendingWOTDintent = PendingIntent.getService(
                    getApplicationContext(),
                    0,
                    intentWOTD,
                    0);
            rv.setOnClickPendingIntent(R.id.word_of_the_day, pendingWOTDintent);

            // With a null articleUrl, as for loading or error, the content area still opens
            // MainActivity, just without an article.
            rv.setOnClickPendingIntent(R.id.content, createContentIntent(articleUrl));

            ComponentName thisWidget = new ComponentName(
                    getApplicationContext(),
                    FeaturedWordsWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
            // Updating by ComponentName pushes the same views to every placed instance of
            // FeaturedWordsWidget.
            manager.updateAppWidget(thisWidget, rv);
        }
    }

    /**
     * Handles bound clients' messages on the looper of the thread that constructs it; onBind
     * constructs it, and that runs on the service's main thread.
     */
    class RequestHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Only what == 0 is a preview request; its fields come from the message's data bundle,
            // and the reply goes to msg.replyTo.
            case 0:
                handleRequest(msg.getData(), msg.replyTo);
                break;
            default:
                // Other codes go to Handler's default, which ignores them.
                super.handleMessage(msg);
                break;
            }
        }

        void handleRequest(Bundle data, Messenger replyTo) {
            String dictId = data.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");

            String query = data.getString("query");

            // Create a word query
            QueryBuilder wqb = new QueryBuilder();
            wqb.setWord(query);
            // The query type is a raw byte; search intents in onStartCommand use the same value.
            wqb.setType((byte) 2);

            // A missing width, height or color falls back to the pixel defaults and magenta.
            int width = data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", preferredWidth);
            int height = data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", preferredHeight);
            int textColor = data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            // The load URL is the dictionary id, a question mark, then the query builder's string,
            // e.g. id d gives d? followed by that string.
            String dictUrl = dictId + "?" + wqb.toString();
            MessengerCallback cb = new MessengerCallback(replyTo, dictUrl);
            cb.setHeight(height);
            cb.setWidth(width);
            cb.setTextColor(textColor);
            // The bound path has no startId, so its callback never calls stopSelf; the service
            // lives as long as clients stay bound.
            DictionaryManager.getInstance(ArticlePreviewService.this).load(cb);
        }

    }

    /**
     * Preview canvas for one-shot bitmap rendering: it draws all text in one color on a
     * transparent background, and its scheduling hooks do nothing, so no redraw, update or refresh
     * is queued after the single draw into the bitmap.
     */
    static class SizedPreviewView extends PreviewCanvas {

        public SizedPreviewView(Context context, int textColor) {
            super(context);

            primaryTextColor = textColor;
            secondaryTextColor = textColor;
            backgroundColor = Color.TRANSPARENT;
        }

        @Override
        public void scheduleRedraw(long delay) {
            // Purposely empty.
        }

        @Override
        public void scheduleUpdate(long aTime) {
            // Purposely empty.
        }

        @Override
        public void scheduleRefresh(long delay) {
            // Purposely empty.
        }

        @Override
        public void cancelScheduled() {
            // Purposely empty.
        }

    }

    /**
     * Base for the widget tasks: after the base task runs, a null articleUrl means no word was
     * picked, and the start request is stopped at once.
     */
    class StopIfIdleTask extends MSDictApp.BaseTask {

        int startId;

        StopIfIdleTask(int startId, DictionaryInfo[] availableDicts) {
            // Without an explicit generator the pick uses a new unseeded Random, as the
            // random-word path does.
            super(availableDicts, new Random());
            this.startId = startId;
        }

        StopIfIdleTask(int startId, DictionaryInfo[] availableDicts, Random random) {
            super(availableDicts, random);
            this.startId = startId;
        }

        @Override
        public void execute() {
            super.execute();
            if (articleUrl == null) {
                stopSelf(startId);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Convert the preferred width and height from density independent pixels to pixels.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The cast truncates, e.g. 320 dp at density 1.5 gives 480, while 120 dp at density 1.33
        // is 159.6 and gives 159.
        preferredWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                preferredWidth,
                metrics);
        preferredHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                preferredHeight,
                metrics);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One Messenger serves every binding, so all clients share one RequestHandler.
        if (messenger == null) {
            messenger = new Messenger(new RequestHandler());
        }
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        messenger = null;
    }

    final void showRandomWord(final int startId) {
        final DictionaryManager dm = DictionaryManager.getInstance(this);
        // Picks a word with a fresh unseeded Random; the base execute already stops the request
        // when nothing was picked.
        dm.runTask(new StopIfIdleTask(startId, dm.getDictionaries()) {
            @Override
            public void execute() {
                super.execute();

                if (articleUrl != null) {
                    // An invalid pick is not shown: a new task with a new Random starts under the
                    // same startId. In the valid case, stopping is handed over to
                    // WidgetCallback.onFinished.
                    if (isValid(articleUrl, ArticlePreviewService.this)) {
                        WidgetCallback cb = new WidgetCallback(startId, articleUrl);
                        getLoader().load(cb);
                    } else {
                        showRandomWord(startId); // Get another word
                    }
                }
            }
        });
    }

    private void showWordOfTheDay(final int startId) {
        final DictionaryManager dm = DictionaryManager.getInstance(this);
        // The same draw as the word of the day screen and notification: with more than one
        // dictionary, one value is drawn and discarded first.
        Random random = new Random(StopIfIdleTask.seedFor(Calendar.getInstance()));
        if (dm.getDictionaries().length > 1) {
            random.nextInt(2);
        }
        // Same flow as showRandomWord, but the task uses the generator seeded from the current
        // Calendar above, with the extra draw already consumed.
        StopIfIdleTask task = new StopIfIdleTask(startId, dm.getDictionaries(),
                random) {
            @Override
            public void execute() {
                super.execute();
                if (articleUrl != null) {
                    if (isValid(articleUrl, ArticlePreviewService.this)) {
                        WidgetCallback cb = new WidgetCallback(startId, articleUrl);
                        getLoader().load(cb);
                    } else {
                        showWordOfTheDay(startId); // Get another word
                    }
                }
            }
        };
        dm.runTask(task);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Dispatches on the intent action; each branch either passes startId on so the request is
        // stopped later, or stops it at once.
        if ("com.fenlerel.msdict.WORD_OF_THE_DAY".equals(intent.getAction())) {
            showWordOfTheDay(startId);
        } else if ("com.fenlerel.msdict.RANDOM_WORD".equals(intent.getAction())) {
            showRandomWord(startId);
        } else if ("android.intent.action.SEARCH".equals(intent.getAction())) {

            Bundle bundle = intent.getExtras();

            // Look up the word if the intent action is search.
            String query = bundle.getString(SearchManager.QUERY);

            String dictId = bundle.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");

            int textColor = bundle.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            // Create a word query
            QueryBuilder wqb = new QueryBuilder();
            wqb.setType((byte) 2);
            wqb.setWord(query);

            String dictUrl = dictId + "?" + wqb.toString();

            PendingIntent resultIntent = bundle.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
            String resultKey = bundle.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
            // Without a caller key, the RemoteViews goes under the same response key that bound
            // replies use.
            if (resultKey == null) {
                resultKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
            }
            Bundle resultExtras = bundle.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");
            PendingResultCallback cb = new PendingResultCallback(
                    startId,
                    resultIntent,
                    resultKey,
                    resultExtras,
                    dictUrl,
                    textColor);
            DictionaryManager.getInstance(this).load(cb);
        } else {
            // Incorrect intent, stop the service.
            stopSelf(startId);
        }

        // If the system kills the process, the service is not recreated to redo these requests.
        return START_NOT_STICKY;
    }

    // Create a pending intent that delivers the specified article.
    PendingIntent createContentIntent(String articleUrl) {
        Intent intent = null;
        // With an article, its URL becomes the intent data so MainActivity opens it; without one,
        // MainActivity opens with no data.
        if (articleUrl != null) {
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(articleUrl),
                    getApplicationContext(),
                    MainActivity.class);
        } else {
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    null,
                    getApplicationContext(),
                    MainActivity.class);
        }
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // reuses a MainActivity already in the task by removing the activities above it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every content intent uses request code 0 and flag 0; because the data URI is part of
        // intent matching, different articles get different PendingIntents, and an existing one
        // for the same article is returned unchanged.
        return PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent,
                0);
    }

    // Render the specified article to a new bitmap.
    Bitmap renderArticle(PreviewCanvas pw, ArticleContent content, int width, int height) {

        // ARGB_4444 keeps an alpha channel for the transparent background at two bytes per pixel,
        // e.g. 640 by 240 pixels takes 307200 bytes.
        Bitmap b = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_4444);

        ViewRect area = new ViewRect(
                0,
                0,
                width,
                height);
        ArticleLayout al = new ArticleLayout(pw, area, null);
        // The layout width is the bitmap width, so lines wrap to fit it.
        al.setWidth(width);
        al.setContent(content);

        final int totalHeight = al.getTotalHeight();
        // When the article is taller than the bitmap, the drawn area is cut to the top of the line
        // box at getCropLine, so drawing stops above that line; e.g. with a height of 240 and a
        // total of 600, the area ends at that box's top.
        if (totalHeight > height) {
            LayoutBox cropBox = al.getLineBox(al.getCropLine());
            area.setSize(area.getWidth(), cropBox.top);
        }

        // The canvas is attached before draw because the layout draws through pw onto the bitmap.
        pw.setCanvas(new Canvas(b));
        al.draw(area);

        return b;
    }
}
