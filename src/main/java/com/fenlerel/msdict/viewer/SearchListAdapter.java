/*
 * Presents search results as list rows, with ad rows mixed in while adsEnabled is set. A
 * SearchSource reads the result count and titles for its query from DictionaryManager, registering
 * a SearchLoader and answering 0 or null until the data is loaded; the loader's callbacks redraw
 * the list and resume any filter. The filter mode picks the indices shown: -1 lists every result,
 * 1 to 3 list the items of an ArticleFilter, and 4 lists a ContentFilter's pinned and other
 * matches under header rows. getCount, getItem, getItemViewType and getView each turn a row
 * position into an entry index by removing header, ad and searching rows.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.monetization.NativeAdManager;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.Dimens;
import com.fenlerel.msdict.engine.core.DictionaryIndex;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.util.ThreadUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class SearchListAdapter extends BaseListFragment.BaseListAdapter implements AdManager.AdListener{
        /**
         * Shared by every adapter; while false, isAdPosition, adCountBefore and adRowsFor all
         * report no ads.
         */
        public static boolean adsEnabled = false;
        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        protected Activity activity;

        @Override
        public void onAdsChanged(Context context) {
            // A change of ads discards the stored native ads before the rows are redrawn.
            NativeAdManager.getInstance().setAppInstallAd(null);
            NativeAdManager.getInstance().setContentAd(null);
            notifyDataSetChangedSafely();
        }

        @Override
        public void onAdLoaded(Context ctx, String zone, String tag, Bitmap bitmap, int height) {
            notifyDataSetChangedSafely();
        }

        // Notifies directly on the main thread, otherwise posts to the activity's UI thread.
        private void notifyDataSetChangedSafely(){
            if (ThreadUtils.isMainThread()) {
                notifyDataSetChanged();
            } else {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SearchListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        public SearchListAdapter() {
            // Registers with the AdManager singleton so ad loads and ad changes redraw the list.
            AdManager.getInstance().addListener(this);
        }
        /**
         * The manager's data count as this query's only when its current dictionary id equals the
         * adapter's query; otherwise a SearchLoader is registered to load it, and reads answer 0
         * or null meanwhile.
         */
        public class SearchSource implements ArticleFilter.DataSource {
            public SearchSource(String query) {
                this.query = query;
            }

            String query;
            SearchLoader loader;
            /**
             * -1 until the result count is first read; once set, it is kept for the life of this
             * source.
             */
            int cachedCount = -1;
            boolean loading = false;

            class SearchLoader extends DictionaryManager.DictionaryLoadCallback {
                boolean failed = false;

                String getQueryText() {
                    return getQuery();
                }

                SearchLoader(String query) {
                    super(query);
                }

                @Override
                public void onLoaded() {
                    loader = null;
                    // Only the first completed load stores the count; later loads leave a cached
                    // value untouched.
                    if (cachedCount < 0) {
                        cachedCount = getManager().getResultCount();
                    }
                    // After onError, onFinished is skipped once. The flag is then reset so a
                    // later load reports normally.
                    if (!failed) {
                        onFinished();
                    }
                    failed = false;
                    super.onLoaded();
                }

                @Override
                public void onError(Throwable t) {
                    failed = true;
                    // A running ArticleFilter is marked failed before the base handler runs.
                    if (getFilter() != null) {
                        getFilter().markFailed();
                    }
                    super.onError(t);
                }

                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onFinished() {
                    notifyDataSetChanged();
                    // Resumes whichever filter is active: the ArticleFilter is refreshed,
                    // otherwise the scope filter continues its pass.
                    ArticleFilter filter = getFilter();
                    if (filter != null)
                        filter.refresh();
                    else if (scopeFilter != null)
                        scopeFilter.continueFilter();
                }
            }

            @Override
            public int getResultCount() {
                if (cachedCount < 0) {
                    // While a load is pending the count is 0 and nothing is cached, so the real
                    // count is read on a later call.
                    if (ensureLoader(false))
                        return 0;
                    cachedCount = DictionaryManager.getInstance(getActivity()).getResultCount();
                }
                return cachedCount;
            }

            @Override
            public String getTitle(int i) {
                if (ensureLoader(false))
                    return null;
                String res = DictionaryManager.getInstance(getActivity()).getTitle(i);
                // A missing title forces a loader even when the manager's current id matches,
                // unless one for this query is already running.
                if (res == null)
                    ensureLoader(true);
                return res;
            }

            /**
             * Returns true when the caller must treat the data as unavailable. Without cancelData
             * it returns false at once when the manager's current id equals the adapter's query.
             * Otherwise a loader already running for this query is kept, and a loader for another
             * query is unregistered and replaced by a new one.
             */
            boolean ensureLoader(boolean cancelData) {
                DictionaryManager dma = DictionaryManager.getInstance(getActivity());
                if (!cancelData && SearchListAdapter.this.getQuery().equals(dma.getCurrentDictionaryId()))
                    return false;
                if (loader != null) {
                    if (loader.getQueryText().equals(query))
                        return true;
                    dma.unregister(loader);
                }
                loader = new SearchLoader(query);
                dma.register(loader);
                return true;
            }

            @Override
            public DictionaryIndex getIndex() {
                return DictionaryManager.getInstance(getActivity()).getRootNode();
            }

            @Override
            public String getTitleAt(int index) {
                if (ensureLoader(false))
                    return null;
                String res = DictionaryManager.getInstance(getActivity()).getTitleAt(index);
                if (res == null)
                    ensureLoader(true);
                return res;
            }

            @Override
            public String getLanguage() {
                return DictionaryManager.getInstance(getActivity()).getLanguage();
            }

            public String getQuery() {
                return query;
            }
        }

        SearchSource source = null;

        public void setSearchText(String text) {
            source = null;
            if (filter != null) {
                filter.release();
                filter = null;
            }
            // A null text leaves no source, so getCount returns 0 and getQuery returns null.
            if (text != null) {
                source = new SearchSource(text);
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reported as false because isEnabled can turn off the trailing searching row.
            return false;
        }

        public String getQuery() {
            return source == null ? null : source.getQuery();
        }


        // Ads occupy position 4 and every 30th position.
        public boolean isAdPosition(int position){
            boolean res = false;
            if(!adsEnabled){
                return res;
            }
            if(position == 4) return true;
            if(position != 0 && position%30 == 0) return true;
            return res;
        }

        /**
         * Counts the ad rows strictly before the given row. Example: row 31 gives 31/30 = 1, plus
         * 1 for the slot at 4, so 2 (rows 4 and 30). Row 30 gives 1 - 1 + 1 = 1, since row 30 is
         * itself the ad, and row 4 gives 0.
         */
        public int adCountBefore(int position){
            if(!adsEnabled){
                return 0;
            } else {
                int res = position/30;
                if(position != 0 && position%30 == 0) res-=1;
                if(position > 4) res+=1;
                return res;
            }
        }

        /**
         * Counts the ad rows among the rows of n items: the slot at 4 once more than 4 items are
         * listed, then one more slot after every 29 items (30, 60, ...).
         */
        public int adRowsFor(int n){
            if(!adsEnabled || n <= 4){
                return 0;
            }
            return 1 + (n - 1) / 29;
        }

        public SearchSource getSource() {
            return source;
        }

        /**
         * Sends the text to whichever filter is active, the ArticleFilter first; returns false
         * without touching the selection when no filter mode is set.
         */
        public boolean applyScopeFilter(String text) {
            if (filter != null) {
                filter.startFilter(text);
            } else if (scopeFilter != null) {
                scopeFilter.setSearchText(text);
            } else
                return false;
            // A filtered list holds other rows, so the full list's selection is dropped.
            setSelectedIndex(-1);
            return true;
        }

        ArticleFilter filter;
        ContentFilter scopeFilter;

        protected void clearFilter() {
            // The field is cleared first, then the old filter is released.
            ArticleFilter old = filter;
            filter = null;
            if (old != null)
                old.release();
        }

        /**
         * Modes 1 to 3 drop any scope filter and reuse a present ArticleFilter by switching its
         * mode. Mode 4 releases the ArticleFilter and starts an empty ContentFilter, -1 removes
         * both, and any other value throws. Asking for the current mode returns early, so a
         * running filter of that mode is kept with its results.
         */
        public void setFilterMode(int mode) {
            if (getFilterMode() == mode)
                return;
            switch (mode) {
                case 1:
                case 2:
                case 3:
                    if (scopeFilter != null) {
                        scopeFilter.cancelSearch();
                        scopeFilter = null;
                    }
                    if (filter == null) {
                        filter = new ArticleFilter(source, filterListener, mode);
                    } else
                        filter.setMode(mode);
                    break;
                case 4:
                    clearFilter();
                    scopeFilter = new ContentFilter(this);
                    break;
                case -1:
                    if (scopeFilter != null) {
                        scopeFilter.cancelSearch();
                        scopeFilter = null;
                    }
                    clearFilter();
                    break;
                default:
                    throw new RuntimeException("Unknown filtering mode");
            }
            notifyDataSetChanged();
        }

        public int getFilterMode() {
            // The scope filter takes precedence over the ArticleFilter; with neither present the
            // mode is -1.
            return scopeFilter != null ? 4 : filter != null ? filter.getMode() : -1;
        }

        public String getFilterText() {
            return getFilter() != null ? getFilter().getText() : null;
        }

        public void setFilterText(String text) {
            if (getFilter() != null) {
                getFilter().setText(text);
            }
        }

        public ArticleFilter getFilter() {
            return filter;
        }

        @Override
        public int getCount() {
            if (source == null)
                return 0;
            // Mode 4 rows are: matches, plus a header when there is any match, plus a second
            // header when both pinned and unpinned matches exist, plus a trailing row while
            // results are pending, plus ads. Example: 3 pinned of 10 matches, still searching:
            // 10+1+1+1+adRowsFor(10)=1 gives 14.
            if (getFilterMode() == 4) {
                int res = scopeFilter.getMatchCount();
                if (res > 0)
                    res += 1;
                if (scopeFilter.getPinnedCount() > 0 && scopeFilter.getMatchCount() > scopeFilter.getPinnedCount())
                    ++res;
                if (scopeFilter.hasResults())
                    ++res;
                return res + adRowsFor(scopeFilter.getMatchCount());
            }
            if (filter != null) {
                int count = filter.getCount();
                // A negative filter count falls back to the full result count. Otherwise one
                // trailing row is added while the filter has more items.
                if (count >= 0)
                    return count + (filter.hasMoreItems() ? 1 : 0)+adRowsFor(filter.getCount());
            }
            int res = source.getResultCount();
            return res+adRowsFor(res);
        }

        @Override
        public Object getItem(int position) {
            // Maps the row to an entry index, then builds that entry's location as the query, a
            // question mark and a QueryBuilder string of type 1 with the index. In mode 4 the
            // leading header, earlier ads and, past the pinned block, the second header are taken
            // off. Example with ads off and 2 pinned of 5 matches: row 4 becomes 3, then 2, the
            // first unpinned match.
            int idx = -1;
            if (getFilterMode() == 4) {
                if (position > 0)
                    --position;
                position-=adCountBefore(position);
                if (scopeFilter.getPinnedCount() > 0 && position > scopeFilter.getPinnedCount())
                    --position;
                idx = scopeFilter.getMatchAt(position);
            } else if (getFilterMode() == -1) {
                // Without a filter the row minus earlier ads is the result index itself, so with
                // ads on row 5 is result 4.
                position -= adCountBefore(position);
                idx = position;
            } else {
                position -= adCountBefore(position);
                idx = filter.getItemAt(position);
            }
            QueryBuilder qb = new QueryBuilder();
            qb.setType((byte) 1);
            qb.setPosition(idx);
            return getQuery() + "?" + qb.toString();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns 0 for an entry, 1 for the searching row, 2 for the header above pinned matches,
         * 3 for the header above the other matches and 4 for an ad. Example in mode 4 with ads off
         * and 2 pinned of 5 matches: row 0 is type 2, rows 1 and 2 are pinned entries, row 3 is
         * type 3, rows 4 to 6 are entries and row 7 is the searching row.
         */
        @Override
        public int getItemViewType(int position) {
            if (scopeFilter != null) {
                if (scopeFilter.getPinnedCount() > 0) {
                    if (position == 0)
                        return 2;
                    --position;
                }
                if (scopeFilter.getMatchCount() > scopeFilter.getPinnedCount()) {
                    int newAdCount = adCountBefore(position);
                    if (!isAdPosition(position) && newAdCount + scopeFilter.getPinnedCount() == position) {
                        return 3;
                    } else if (position > newAdCount + scopeFilter.getPinnedCount()) {
                        --position;
                    }
                }
                // The row just past all matches and their ads is the searching row.
                if (scopeFilter.getMatchCount() == position - adCountBefore(position))
                    return 1;
            }
            if (filter != null && filter.hasMoreItems() && filter.getCount() == position - adCountBefore(position))
                return 1;
            // The ad check comes after the searching-row checks, so a searching row on an ad
            // position keeps type 1.
            if (isAdPosition(position)) {
                return 4;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Searching and header rows inflate a fixed layout only when no view is recycled.
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.searching, null);
                }
            } else if (getItemViewType(position) == 2) {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.header_matches, null);
                }
            } else if (getItemViewType(position) == 3) {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.header_suggestions, null);
                }
            } else if (getItemViewType(position) == 4) {
                String tag = AdManager.getInstance().getAdTag(parent.getContext());
                // An ad view is rebuilt when the recycled view was made for another ad tag, so a
                // changed ad replaces the old one.
                if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals(tag)) {
                    int width = (int) Dimens.convert(parent.getMeasuredWidth());
                    int height = (int) Dimens.convert(activity.getResources().getDimension(R.dimen.listAdHeight));
                    convertView = AdManager.getInstance().createAdView(parent.getContext(), width, height);
                    convertView.setTag(tag);
                }
            } else {
                int currPosition = position;
                convertView = super.getView(position, convertView, parent);
                ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
                TextView tv = (TextView) convertView.findViewById(R.id.text);

                int idx = -1;
                // In mode 4 the leading header is removed, then the second header once the row is
                // past the pinned block and its ads, and last the ads themselves.
                if (getFilterMode() == 4) {
                    position -= 1;
                    int adCount = adCountBefore(position);
                    if (scopeFilter.getPinnedCount() > 0 && position > scopeFilter.getPinnedCount() + adCount)
                        --position;
                    position-=adCount;
                    idx = scopeFilter.getMatchAt(position);
                } else if (getFilterMode() == -1) {
                    int adCount = adCountBefore(currPosition);
                    idx = currPosition - adCount;
                } else {
                    position-=adCountBefore(position);
                    idx = filter.getItemAt(position);
                }
                // A title not loaded yet shows as empty text; getTitleAt has then registered a
                // loader whose completion redraws the list.
                String text = source.getTitleAt(idx);
                if (text != null)
                    tv.setText(HeadwordFormatter.format(text, MSDictApp.getTypeface(activity)));
                else
                    tv.setText(null);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Covers the values getItemViewType returns, 0 to 4.
            return 5;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean isEnabled(int position) {

            switch (getFilterMode()) {
                case -1:
                    return true;
                case 4:
                    // While results are pending, the last row, which is the searching row, cannot
                    // be picked.
                    return scopeFilter.hasResults() ? position + 1 != getCount() : true;
            }
            return filter.hasMoreItems() ? position + 1 != getCount() : true;
        }

        /**
         * Redraws as ArticleFilter items arrive; refresh is asked only of a filter the adapter
         * still holds.
         */
        final ArticleFilter.FilterListener filterListener = new ArticleFilter.FilterListener() {
            @Override
            public void onItemsAvailable() {
                if (filter != null)
                    filter.refresh();
                notifyDataSetChanged();
            }

            @Override
            public void onFilterFinished() {
                notifyDataSetChanged();
            }
        };

}
