package com.fenlerel.msdict.viewer;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.engine.core.DictionaryIndex;
import com.fenlerel.msdict.engine.core.KeyMatcher;

import java.util.ArrayList;

/**
 * Filters the entries of a DataSource by a query, in steps on the main thread so that the list
 * stays responsive. Modes:
 * <ul>
 * <li>1 fuzzy: the headword is within a small edit distance of the query (1 for up to 3
 * characters, 2 for up to 7, 3 for up to 11 ...; an insertion, deletion, substitution or swap
 * of neighbours counts 1);</li>
 * <li>2 keyword and 3 wildcard: KeyMatcher.matches, that is every word of the query starts a
 * word of the headword, or, for a query with '?' (one character) or '*' (any run), the whole
 * headword matches the pattern.</li>
 * </ul>
 * Headwords and query are compared folded (KeyMatcher.normalize: case and accents ignored). With
 * a category text set (setText), only entries of that category pass; an empty query then passes
 * every entry of the category.
 * <p>
 * Before startFilter the filter passes the source through: getCount is -1 and getItemAt(i) is
 * i. After it, getCount is the number of entries found so far and the listener hears of new
 * ones. The scan pauses after each batch of found items and when the source has not loaded a
 * title yet; refresh or filterBatch continue it.
 */
public class ArticleFilter {

    public interface FilterListener {
        /**
         * New items were found; getCount includes them.
         */
        void onItemsAvailable();

        /**
         * The scan reached the end of the source or failed; no more items follow.
         */
        void onFilterFinished();
    }

    public interface DataSource {
        /**
         * Number of entries (0 while not loaded).
         */
        int getResultCount();

        /**
         * Name of the category of entry i ("" when it has none); null while not loaded.
         */
        String getTitle(int i);

        DictionaryIndex getIndex();

        /**
         * Headword of entry i; null while not loaded.
         */
        String getTitleAt(int i);

        /**
         * Language code of the headwords, may be null.
         */
        String getLanguage();
    }

    /**
     * Items found before the scan pauses for refresh or filterBatch.
     */
    static final int BATCH = 100;
    /**
     * Entries scanned in one step on the main thread.
     */
    static final int STEP = 500;

    final DataSource source;
    final FilterListener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    int mode;
    String text;

    String query;
    String language;
    String normalizedQuery;
    final ArrayList<Integer> items = new ArrayList<Integer>();
    int next;
    int limit;
    int reported;
    boolean scheduled;
    boolean finished;
    boolean failed;
    boolean released;

    final Runnable step = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            scan();
        }
    };

    public ArticleFilter(DataSource source, FilterListener listener, int mode) {
        this.source = source;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * Starts filtering the source by query from its first entry.
     */
    public void startFilter(String query) {
        handler.removeCallbacks(step);
        scheduled = false;
        this.query = query == null ? "" : query;
        language = source.getLanguage();
        normalizedQuery = KeyMatcher.normalize(this.query, language);
        items.clear();
        next = 0;
        reported = 0;
        limit = BATCH;
        finished = false;
        failed = false;
        schedule();
    }

    /**
     * Stops the filter for good; the listener is not called any more.
     */
    public void release() {
        released = true;
        handler.removeCallbacks(step);
        scheduled = false;
    }

    public int getCount() {
        return query == null ? -1 : items.size();
    }

    /**
     * The source index of the n-th item found.
     */
    public int getItemAt(int n) {
        return query == null ? n : items.get(n);
    }

    /**
     * Continues the scan until n more items are found.
     */
    public void filterBatch(int n) {
        if (query == null || finished || failed || released)
            return;
        limit = items.size() + n;
        schedule();
    }

    /**
     * Continues a paused scan, for example after the source loaded more titles. A finished scan
     * continues only when the source has grown since.
     */
    public void refresh() {
        if (query == null || failed || released)
            return;
        if (finished) {
            if (next >= source.getResultCount())
                return;
            finished = false;
        }
        if (items.size() >= limit)
            limit = items.size() + BATCH;
        schedule();
    }

    /**
     * True while the scan has not reached the end of the source.
     */
    public boolean hasMoreItems() {
        return query != null && !finished && !failed && !released;
    }

    /**
     * Changes the mode; a started filter starts again with its query.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (query != null)
            startFilter(query);
    }

    public int getMode() {
        return mode;
    }

    /**
     * The category whose entries pass (null: all).
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the category whose entries pass (null: all); a started filter starts again.
     */
    public void setText(String text) {
        this.text = text;
        if (query != null)
            startFilter(query);
    }

    /**
     * The source failed to load: the scan ends without further items.
     */
    public void markFailed() {
        handler.removeCallbacks(step);
        scheduled = false;
        if (query == null || failed || released)
            return;
        failed = true;
        listener.onFilterFinished();
    }

    void schedule() {
        if (!scheduled && !released) {
            scheduled = true;
            handler.post(step);
        }
    }

    void scan() {
        if (released || finished || failed)
            return;
        int count = source.getResultCount();
        int end = Math.min(count, next + STEP);
        boolean waiting = false;
        while (next < end && items.size() < limit) {
            String title = source.getTitleAt(next);
            if (title == null) {
                // The source loads the title now and reports it; refresh continues here.
                waiting = true;
                break;
            }
            if (matches(next, title))
                items.add(next);
            next++;
        }
        if (!waiting && next >= count)
            finished = true;
        if (items.size() > reported) {
            reported = items.size();
            listener.onItemsAvailable();
        }
        if (released || failed)
            return;
        if (finished)
            listener.onFilterFinished();
        else if (!waiting && items.size() < limit)
            schedule();
    }

    boolean matches(int index, String title) {
        if (text != null) {
            String category = source.getTitle(index);
            if (category == null || !category.equalsIgnoreCase(text))
                return false;
        }
        if (normalizedQuery.length() == 0)
            return true;
        String headword = HeadwordFormatter.format(title);
        if (mode == 1)
            return distance(normalizedQuery, KeyMatcher.normalize(headword, language)) <= normalizedQuery.length() / 4 + 1;
        return KeyMatcher.matches(headword, query, source.getIndex(), language);
    }

    /**
     * Edit distance with swaps of neighbours (optimal string alignment).
     */
    static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++)
            d[i][0] = i;
        for (int j = 0; j <= b.length(); j++)
            d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
                    v = Math.min(v, d[i - 2][j - 2] + 1);
                d[i][j] = v;
            }
        }
        return d[a.length()][b.length()];
    }
}
