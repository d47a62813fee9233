/*
 * Builds the match list for the scope filter mode of SearchListAdapter: a Vector of entry indices
 * whose first pinnedCount items are pinned entries, followed by other matches. setSearchText
 * cancels earlier work, clears the list and registers a ContentFilterTask with DictionaryManager.
 * The task's batches test loaded titles with KeyMatcher, and a loaded article's entry list is
 * pinned. Once loading ends, an ArticleFilter adds further matches through filterListener. The
 * owner adapter is notified after each change and reads the list through getMatchCount,
 * getMatchAt, getPinnedCount and hasResults.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.msdict.engine.core.KeyMatcher;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Vector;

public class ContentFilter {
    protected ArticleFilter filter;
    protected int nextIndex;
    protected DictionaryManager.DictionaryLoadCallback task;
    protected String query;
    protected int pinnedCount;

    /**
     * Forms the load key as query, a question mark, and a QueryBuilder string of type 3 carrying
     * catName; setSearchText passes the source's query and the search text.
     */
    static String buildKey(String query, String catName) {
        QueryBuilder qb = new QueryBuilder();
        qb.setType((byte) 3);
        qb.setWord(catName);
        return query + "?" + qb.toString();
    }
    
    protected class ContentFilterTask extends DictionaryManager.DictionaryLoadCallback {
        public ContentFilterTask(String dict, String category) {
            super(buildKey(dict, category));
        }
        @Override
        public void onLoaded() {
            super.onLoaded();
            // Only the task still held in the field clears it, so an older task finishing after a
            // newer search started leaves the newer one in place.
            if (task == this)
                task = null;
            owner.notifyDataSetChanged();
            // One-character queries skip the ArticleFilter pass. The filter starts in mode 1 when
            // nothing matched yet and in mode 2 otherwise, and nextIndex restarts at 0 because it
            // indexes the new filter's items.
            if (query.length() >= 2) {
                nextIndex = 0;
                filter = new ArticleFilter(owner.getSource(), filterListener, getMatchCount() == 0 ? 1 : 2);
                filter.startFilter(query);
            }
        }
        @Override
        public void onBatch(int start) {
            collectMatches(start);
        }
        @Override
        public void onArticleLoaded(String arg0, ArticleContent arg1, String arg2) {
            collectFromTree(arg1);
        }
        @Override
        public void onEntry(String arg0) { }
    }

    /**
     * Stops both phases, unregistering the load task and releasing any ArticleFilter; the match
     * list itself is left as it is.
     */
    void cancelSearch() {
        DictionaryManager.getInstance(owner.getActivity()).unregister(task);
        task = null;
        if (filter != null) {
            filter.release();
            filter = null;
        }
    }

    void collectMatches(int start) {
        // Checks up to 1000 titles from start onward, capped at the result count, and stops at
        // the first title not loaded yet.
        int to = start + 1000;
        if (to > owner.getSource().getResultCount())
            to = owner.getSource().getResultCount();
        for (int i = start; i < to; ++i) {
            String title = owner.getSource().getTitleAt(i);
            if (title == null)
                break;
            if (KeyMatcher.matches(title, query, owner.getSource().getIndex(), owner.getSource().getLanguage())) {
                addMatch(i, false);
            }
        }
        owner.notifyDataSetChanged();
    }

    /**
     * Keeps each index at most once. With top set, a new index goes to the end of the pinned block
     * and an existing unpinned one is moved there; without it, new indices are appended and
     * existing ones stay. Example: [5,9,2] with one pinned, addMatch(2, true) gives [5,2,9] with
     * two pinned, and addMatch(9, false) then changes nothing.
     */
    void addMatch(int i, boolean top) {
        for (int j = 0; j < getMatchCount(); ++j)
            if (matches.get(j) == i) {
                if (top && j >= pinnedCount) {
                    matches.remove(j);
                    matches.insertElementAt(i, pinnedCount++);
                    owner.notifyDataSetChanged();
                }
                return;
            }
        if (top)
            matches.insertElementAt(i, pinnedCount++);
        else
            matches.add(i);
        owner.notifyDataSetChanged();
    }

    // Skips the wrapper nodes, then pins every listed entry to the top.
    void collectFromTree(ArticleContent content) {
        if (content.getType() == 0)
            content = content.getChild();
        if (content.getType() == 8)
            content = content.getChild();
        for (; content != null; content = content.getNext()) {
            // Each listed node's first child holds an entry path in attribute 1; its first
            // character is dropped before PathResolver turns it into an entry index.
            int value = PathResolver.resolve(content.getChild().getAttribute(1).substring(1)).getIndex();
            addMatch(value, true);
        }
    }
    
    protected final ArticleFilter.FilterListener filterListener = new ArticleFilter.FilterListener(){
        @Override
        public void onItemsAvailable() {
            // Copies every filter item not taken yet, with nextIndex marking how far earlier calls
            // got, then asks for the next batch only while the filter is still held.
            while (nextIndex < filter.getCount())
                addMatch(filter.getItemAt(nextIndex++), false);
            owner.notifyDataSetChanged();
            if (filter != null)
                filter.filterBatch(ArticleFilter.BATCH);
        }

        @Override
        public void onFilterFinished() {
            // With the filter gone and the task cleared, hasResults turns false and the adapter
            // drops its trailing searching row.
            filter = null;
            owner.notifyDataSetChanged();
        }
    };

    ContentFilter(SearchListAdapter adapter) {
        this.owner = adapter;
    }

    public void setSearchText(String query) {
        cancelSearch();
        this.query = query;
        matches.clear();
        owner.notifyDataSetChanged();
        pinnedCount = 0;
        // A null query leaves the list empty with nothing registered.
        if (query != null) {
            task = new ContentFilterTask(owner.getSource().getQuery(), query);
            DictionaryManager.getInstance(owner.getActivity()).register(task);
        }
    }

    protected SearchListAdapter owner;
    Vector<Integer> matches = new Vector<Integer>();

    int getMatchCount() {
        return matches.size();
    }

    int getMatchAt(int n) {
        return matches.get(n);
    }

    void continueFilter() {
        if (filter != null)
            filter.refresh();
    }

    boolean hasResults() {
        // True while the load task is registered or the ArticleFilter reports more items.
        return task != null || (filter != null && filter.hasMoreItems());
    }

    int getPinnedCount() {
        return pinnedCount;
    }
}
