package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Articles: open and page, links and back, selection, menu, images, sound; then the
 * rules they rest on. The sample English-German list: 2 bread, 3 bus, 4 butter, 14 flag,
 * 18 hello, 20 house (long, with an anchor "compounds" and a link to a missing entry).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // A row of the headword list opens its article; a swipe shows the next headword.
    @Test
    public void rowOpensArticleAndSwipeShowsNeighbour() throws Exception {
        ArticleView bus = openRow(3);
        assertTrue(bus.getText().startsWith("bus\nnoun\nder Bus"));
        assertEquals("bus", ((TextView) pageOf(bus).findViewById(R.id.title)).getText().toString());

        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        swipeLeft(pager);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(article().getText().startsWith("butter\nnoun\ndie Butter"));
    }

    // An msdict: VIEW intent opens its article; ACTION_SEARCH (as OCR sends it) marks the
    // word's row, whose tap opens it.
    @Test
    public void viewAndSearchIntentsLeadToArticles() throws Exception {
        start();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?txt=cat")));
        TestSupport.settle();
        assertTrue(article().getText().startsWith("cat\nnoun\ndie Katze"));

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dog")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        controller.newIntent(search);
        TestSupport.settle();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).isActivated())
                row = list.getChildAt(i);
        assertEquals("dog", ((TextView) row.findViewById(R.id.text)).getText().toString());
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        TestSupport.settle();
        assertTrue(article().getText().startsWith("dog\nnoun\nder Hund"));
    }

    // A cross-reference opens its target, back returns to the first article at its scroll
    // position; a link to a missing entry shows the not-found page; a link to an anchor scrolls.
    @Test
    public void crossReferenceBackMissingEntryAndAnchor() throws Exception {
        ArticleView house = openRow(20);
        drag(house, 150, 60);
        int offset = house.getCurrentOffset();
        assertTrue(offset > 0);

        tap(house, "kitchen");
        assertTrue(article().getText().startsWith("kitchen\nnoun\ndie Küche"));
        activity.onBackPressed();
        TestSupport.settle();
        house = article();
        assertTrue(house.getText().startsWith("house\n"));
        assertEquals(offset, house.getCurrentOffset());

        tap(house, "houseboat");
        assertEquals("No entry for houseboat.", article().getText());
        activity.onBackPressed();
        TestSupport.settle();

        house = article();
        tap(house, "below");
        assertVisible(house, house.getDocView().findAnchor("compounds"));
    }

    // A long press selects a word; Copy, Copy all and Look up act on it.
    @Test
    public void selectedWordCopyCopyAllAndLookUp() throws Exception {
        ArticleView bread = openRow(2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        longPress(bread, "butter");
        assertEquals("butter", bread.getSelectedText());
        overflowItem("Copy");
        assertEquals("butter", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(bread, "butter");
        overflowItem("Copy all");
        assertEquals(bread.getText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(bread, "butter");
        View lookUp = null;
        for (View v : views(activity.getWindow().getDecorView()))
            if (v.getId() == R.id.open && v.isShown())
                lookUp = v;
        lookUp.performClick();
        TestSupport.settle();
        assertTrue(article().getText().startsWith("butter\nnoun\ndie Butter"));
    }

    // The article menu's text-size bar lays the article out larger; Share sends its text.
    @Test
    public void menuTextSizeAndShare() throws Exception {
        ArticleView house = openRow(20);
        int height = house.getDocumentHeightInPixels();
        pageOf(house).findViewById(R.id.icon_menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        ((SeekBar) popup.getContentView().findViewById(R.id.fontSizeBar)).setProgress(6);
        assertTrue(house.getDocumentHeightInPixels() > height * 3 / 2);

        popup.getContentView().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("house", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(house.getText(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The article's image (the flag's red and gold stripes) is drawn.
    @Test
    public void articleDrawsItsImage() throws Exception {
        final ArticleView flag = openRow(14);
        TestSupport.until(() -> countPixels(flag, 0xffdd0000) > 100);
        assertTrue(countPixels(flag, 0xffffce00) > 100);
    }

    // The audio icon plays the entry's Speex sound as PCM written to an AudioTrack.
    @Test
    public void audioIconPlaysPronunciation() throws Exception {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            View icon = pageOf(openRow(18)).findViewById(R.id.icon_audio);
            assertEquals(View.VISIBLE, icon.getVisibility());
            icon.performClick();
            TestSupport.until(() -> pcm.size() > 0);
            int loud = 0;
            byte[] bytes = pcm.toByteArray();
            for (int i = 0; i + 1 < bytes.length; i += 2)
                if (Math.abs((short) ((bytes[i] & 0xff) | bytes[i + 1] << 8)) > 1000)
                    loud++;
            assertTrue(bytes.length > 8000 && loud > 100);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    // After a turn of the screen the followed article stays, and Back returns to the first.
    @Test
    public void turnKeepsTheFollowedArticleAndItsHistory() throws Exception {
        tap(openRow(20), "kitchen");
        controller.recreate();
        activity = controller.get();
        TestSupport.settle();
        assertTrue(article().getText().startsWith("kitchen\n"));
        activity.onBackPressed();
        TestSupport.settle();
        assertTrue(article().getText().startsWith("house\n"));
    }

    // Image data that does not decode is not cached; the article stays as it was.
    @Test
    public void undecodableImageDataLeavesTheArticle() throws Exception {
        ArticleView flag = openRow(14);
        ArticlePagerFragment pager = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        ArticleFragment.ArticlePresenter presenter = ((ArticleFragment) pager.getCurrentFragment()).presenter;
        presenter.new ImageLoadCallback("?img=flag.png").onResourceLoaded("?img=flag.png", 2, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertTrue(flag.getText().startsWith("flag\n"));
    }

    // Rule: history keeps a scroll position per entry, skips a repeat of the current URL, and a
    // new URL after going back drops the forward entries.
    @Test
    public void historyBackAndForwardEntries() {
        ArticleHistory history = new ArticleHistory();
        history.pushUrl("D?idx=1");
        history.setCurrentPosition(40);
        history.pushUrl("D?idx=1");
        history.pushUrl("D?idx=2");
        history.pushUrl("D?idx=3");
        assertEquals(3, history.size());
        history.goBack();
        history.goBack();
        assertFalse(history.canGoBack());
        assertEquals("D?idx=1", history.getCurrentUrl());
        assertEquals(40, history.getCurrentPosition());
        history.pushUrl("D?idx=4");
        assertEquals(2, history.size());
        assertEquals("D?idx=4", history.getCurrentUrl());
        assertEquals(0, history.getCurrentPosition());
    }

    // Rule: a relative link resolves against the article's own dictionary (the Glossary has
    // "noun", English-German has not).
    @Test
    public void relativeLinkResolvesInArticleDictionary() throws Exception {
        start();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:Glossary?txt=adjective")));
        TestSupport.settle();
        tap(article(), "noun");
        assertTrue(article().getText().startsWith("noun\nA word that names"));
    }

    // Rule: anchors: a URL's #fragment opens the article at its anchor; after an anchor link,
    // Back stays in the article and scrolls back, the next Back returns to the list.
    @Test
    public void anchorsInUrlsAndBackWithinArticle() throws Exception {
        ArticleView house = openRow(20);
        tap(house, "below");
        assertVisible(house, house.getDocView().findAnchor("compounds"));
        activity.onBackPressed();
        TestSupport.settle();
        assertEquals(0, article().getCurrentOffset());
        assertTrue(article().getText().startsWith("house\n"));
        activity.onBackPressed();
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof SearchResultsFragment);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:English-German?idx=20#compounds")));
        TestSupport.settle();
        house = article();
        assertTrue(house.getText().startsWith("house\n"));
        assertVisible(house, house.getDocView().findAnchor("compounds"));
    }

    // Rule: the image cache stays within its byte bound by dropping the least recently used
    // images, never the one just stored nor a placeholder.
    @Test
    public void imageCacheBound() {
        ImageCache cache = new ImageCache(1000);
        cache.put("?a", new ImagePage("a"));
        cache.put("?b", null, 10, 10, 400);
        cache.put("?c", null, 10, 10, 400);
        cache.get("?b");
        cache.put("?d", null, 10, 10, 400);
        assertTrue(cache.containsKey("?a") && cache.containsKey("?b") && cache.containsKey("?d"));
        assertFalse(cache.containsKey("?c"));
        assertFalse(cache.isFull());
        cache.put("?e", null, 10, 10, 200);
        assertTrue(cache.isFull() && cache.containsKey("?b"));
        cache.put("?f", null, 10, 10, 900);
        assertTrue(cache.containsKey("?f") && cache.containsKey("?a"));
        assertFalse(cache.containsKey("?b") || cache.containsKey("?d") || cache.containsKey("?e"));
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.settle();
    }

    // Taps the row of the headword list and returns the article shown.
    private ArticleView openRow(int row) throws Exception {
        start();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        list.setSelection(row);
        ShadowLooper.idleMainLooper();
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(view, row, list.getItemIdAtPosition(row));
        TestSupport.settle();
        return article();
    }

    // The article on screen (the pager's current page).
    private ArticleView article() {
        ArticleView view = find(activity.getWindow().getDecorView(), ArticleView.class);
        assertNotNull(view);
        return view;
    }

    private static View pageOf(ArticleView view) {
        return (View) view.getParent();
    }


    private void overflowItem(String title) {
        for (View v : views(activity.getWindow().getDecorView()))
            if (v.getClass().getSimpleName().equals("OverflowMenuButton") && v.isShown())
                v.performClick();
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(title))
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
        ShadowLooper.idleMainLooper();
    }

    private static void assertVisible(ArticleView view, int offset) {
        int y = view.getPaddingTop() + view.getDocView().getOffsetY(offset);
        assertTrue(offset > 0 && y >= view.getScrollY() && y < view.getScrollY() + view.getHeight());
    }

    // Drags the pager from right to left and lets its scroll run to the end, frame by frame.
    private static void swipeLeft(ViewPager pager) throws Exception {
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 25, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 30, y, 0));
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        TestSupport.settle();
    }

    private static void drag(View view, int fromY, int toY) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
        TestSupport.settle();
    }

    private static void tap(ArticleView view, String word) throws Exception {
        int[] p = pointOf(view, word);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        TestSupport.settle();
    }

    private static void longPress(ArticleView view, String word) {
        int[] p = pointOf(view, word);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        ShadowLooper.idleMainLooper();
    }

    // A point on the screen of the view inside the first character of the word's first occurrence.
    private static int[] pointOf(ArticleView view, String word) {
        int offset = view.getText().indexOf(word);
        int docY = view.getDocView().getOffsetY(offset) + 4;
        for (int x = 0; x < view.getWidth(); x++)
            if (view.getDocView().getOffsetAt(x - view.getPaddingLeft(), docY) == offset + 1)
                return new int[] {x, docY - view.getScrollY() + view.getPaddingTop()};
        throw new AssertionError("not on screen: " + word);
    }

    private static int countPixels(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color)
                    count++;
        return count;
    }

    private static java.util.List<View> views(View view) {
        java.util.List<View> result = new java.util.ArrayList<View>();
        result.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(views(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    // The first view of the class that is on screen.
    private static <T extends View> T find(View root, Class<T> type) {
        for (View v : views(root))
            if (type.isInstance(v) && v.isShown() && v.getGlobalVisibleRect(new Rect()))
                return type.cast(v);
        return null;
    }
}
