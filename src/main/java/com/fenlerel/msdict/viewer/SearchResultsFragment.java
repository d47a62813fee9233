/*
 * Shows the search results list in a SearchResultsView, either in place or, when the
 * popup_search_results resource is set, inside a dimmed PopupContainer that dismisses the search
 * on touch. Item clicks and onSelectionRequested turn a row into a location through the adapter's
 * getItem and hand it to the activity as an MSDictApp.ViewerHost. updateSearch maps the shown
 * location back to a selected row and is run again when the search language changes. The hosting
 * activity is cast to MainActivity, SearchHost and MSDictApp.ViewerHost along these paths, so it
 * has to be all three.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

public class SearchResultsFragment extends BaseListFragment implements BannerController.BannerListener{
    private SearchResultsView resultsView;
    private String lastSearch;
    private BannerController bannerController;

    /**
     * Implemented by the hosting activity, which is told of language changes from the results view
     * and of touches on the popup's dimmed area.
     */
    public interface SearchHost {
        void onSearchLanguageChanged(String lang);

        void onSearchDismiss();
    }

    /**
     * The arguments are read in onCreateView: the text seeds the view's query, and paddingLeft
     * sets the popup's left inset, 64 when absent.
     */
    public static SearchResultsFragment newInstance(String searchText, int paddingLeft) {
        SearchResultsFragment f = new SearchResultsFragment();

        Bundle args = new Bundle();
        args.putString("searchText", searchText);
        args.putInt("paddingLeft", paddingLeft);
        f.setArguments(args);

        return f;
    }

    /**
     * Opens the row at position 1, so at least two rows must exist; returns false when the view or
     * adapter is absent or there are fewer rows, leaving the caller to wait.
     */
    private boolean openFirstSuggestion() {
        BaseListAdapter adapter = getListAdapter();
        if (adapter != null && adapter.getCount() > 1) {
            String url = (String) adapter.getItem(1);
            ((MSDictApp.ViewerHost) getActivity()).onFragmentShown(this, url);
            return true;
        }
        return false;
    }

    /**
     * Ignored until the view exists; before that the first query comes from the arguments.
     */
    public void setSearchText(String searchText) {
        if (getView() != null && resultsView != null) {
            resultsView.setQuery(searchText);
        }
    }

    DataSetObserver observer;
    boolean scopeBarVisible = false;

    /**
     * The flag is applied in onCreateView. Once the view exists, the bar is shown only when
     * DictionaryManager lists more than one dictionary.
     */
    public void setScopeBarEnabled(boolean enabled) {
        this.scopeBarVisible = enabled;
        if (getView() != null) {
            DictionaryInfo[] dicts = DictionaryManager.getInstance(getActivity()).getDictionaries();
            resultsView.setScopeBarVisible(dicts.length > 1);
        }
    }

    /**
     * Hosts exactly one child, inset by paddingLeft and capped at 320 by 480 density-independent
     * pixels, over a translucent black background (alpha 144 of 255).
     */
    private class PopupContainer extends ViewGroup {
        private int paddingLeft = 64;
        private int maxWidth = 320;
        private int maxHeight = 480;

        public PopupContainer(Context context, int paddingLeft) {
            super(context);
            this.paddingLeft = paddingLeft;

            // Converts the caps to pixels with rounding: at density 2, 320 becomes 640 and 480
            // becomes 960.
            final float scale = getResources().getDisplayMetrics().density;
            this.maxWidth = (int) (320 * scale + 0.5);
            this.maxHeight = (int) (480 * scale + 0.5);

            setBackgroundColor(Color.argb(144, 0, 0, 0));
        }

        private View getChildView() {
            if (getChildCount() == 0)
                return null;
            if (getChildCount() > 1)
                throw new RuntimeException("OPS");
            return getChildAt(0);
        }


        @Override
        public View focusSearch(View focused, int direction) {
            // Focus moves only to views found inside this container. Only upward, when none is
            // found, may it leave through the parent.
            View otherView = FocusFinder.getInstance().findNextFocus(this, focused, direction);
            if (otherView == null && direction == FOCUS_UP)
                return super.focusSearch(focused, direction);
            return otherView;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View child = getChildView();
            if (child != null) {
                // The child starts paddingLeft in from the left edge, and its right and bottom
                // edges are clipped to the given bounds.
                child.layout(l + paddingLeft, t,
                        l + paddingLeft + child.getMeasuredWidth() < r ? l + paddingLeft + child.getMeasuredWidth() : r,
                        t + child.getMeasuredHeight() < b ? t + child.getMeasuredHeight() : b);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The container fills the space offered. The child gets an exact width of the room
            // right of paddingLeft, capped at maxWidth, and a height of at most maxHeight.
            // Example: 1080 wide, paddingLeft 64, density 2 gives min(1016, 640) = 640.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            View child = getChildView();
            if (child != null) {
                int w = width - paddingLeft;
                if (w > maxWidth)
                    w = maxWidth;
                int h = height;
                if (h > maxHeight)
                    h = maxHeight;
                child.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            }
        }
    }


    /**
     * Banner callbacks act only when the host is a MainActivity.
     */
    @Override
    public void onGoPremium() {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBuyOrRate();
        }
    }


    public void updateSearch(String location) {
        // Kept so that a search language change can redo the selection.
        lastSearch = location;
        // The results view's adapter: the language listener calls this from onCreateView, before getView() is set.
        SearchListAdapter adapter = (SearchListAdapter) getResultsAdapter();

        if (location == null) {
            adapter.setSelectedIndex(-1);

        } else {
            // A row is selected only when the location's query equals the adapter's query and its
            // path resolves to an entry by position. Every other case clears the selection.
            ParsedUrl url = ParsedUrl.parse(location);
            if (url.getHost() == null)
                adapter.setSelectedIndex(-1);
            else if (!url.getHost().equals(adapter.getQuery()))
                adapter.setSelectedIndex(-1);
            else if (url.getPath() == null)
                adapter.setSelectedIndex(-1);
            else {
                PathResolver pr = PathResolver.resolve(url.getPath());
                // Example with ads on: entry index 29 gives 29 + adRowsFor(30) = 29 + 2 = 31, past
                // the ads at rows 4 and 30.
                if (pr.getType() != PathResolver.TYPE_ENTRY)
                    adapter.setSelectedIndex(-1);
                else
                    // The entry's row lies behind the ad rows before it; filtered lists hold
                    // other rows, so they get no selection.
                    adapter.setSelectedIndex(adapter.getFilterMode() == -1 ? pr.getIndex() + adapter.adRowsFor(pr.getIndex() + 1) : -1);
            }
        }
    }

    @Override
    public
    BaseListAdapter getListAdapter() {
        // Null while no view exists, so callers that dereference it need a created view.
        if (getView() == null)
            return null;
        return resultsView.getAdapter();
    }

    /**
     * If the first suggestion cannot be opened yet, a single DataSetObserver retries on each
     * adapter change and unregisters itself once it succeeds; an invalidation only drops the
     * reference. The null check keeps a second request from adding another observer.
     */
    @Override
    protected void onSelectionRequested() {
        if (openFirstSuggestion())
            return;
        if (observer == null) {
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (openFirstSuggestion()) {
                        if (getListAdapter() != null) {
                            getListAdapter().unregisterDataSetObserver(this);
                            observer = null;
                        }
                    }
                }

                @Override
                public void onInvalidated() {
                    observer = null;
                }
            };
            getListAdapter().registerDataSetObserver(observer);
        }
    }

    public BaseListAdapter getResultsAdapter() {
        return resultsView != null ? resultsView.getAdapter() : null;
    }

    public void refreshResults() {
        // Assumes the view exists, since getListAdapter returns null without it.
        getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onMoreDictionaries() {
        if(getActivity() instanceof  MainActivity){
            ((MainActivity)getActivity()).openMoreDictionaries();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // In single-pane layout the container's earlier views are removed first.
        if (!((MainActivity) getActivity()).isMultiPane()) {
            container.removeAllViews();
        }

        setHasOptionsMenu(false);
        ((MainActivity) getActivity()).setTitle(R.string.app_name);
        ((MainActivity) getActivity()).setToolbarTitleVisible(false);
        ((MainActivity) getActivity()).clearToolbarMenu();

        resultsView = (SearchResultsView) inflater.inflate(R.layout.search_results_fragment, container, false);
        bannerController = new BannerController(this, resultsView);
        resultsView.setActivity(getActivity());
        resultsView.initialize(getActivity());


        int paddingLeft = 64;
        Bundle args = getArguments();
        if (args != null) {
            String searchText = args.getString("searchText");
            if (null != searchText)
                resultsView.setQuery(searchText);
            paddingLeft = args.getInt("paddingLeft", 64);
        }

        // Each click passes the row's location to the host and logs an article-open event.
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String location = (String) parent.getAdapter().getItem(position);
                ((MSDictApp.ViewerHost) getActivity()).onFragmentShown(SearchResultsFragment.this, location);
                Analytics.logEvent(SearchResultsFragment.this.getActivity(),"Article_Open", "From_List");
            }
        });

        resultsView.setOnSearchLanguageChangeListener(new SearchResultsView.SearchLanguageChangeListener() {
            @Override
            public void onSearchLanguageChanged(String lang) {
                ((SearchHost) getActivity()).onSearchLanguageChanged(lang);
                // After the host switches language, the last location is matched again to set the
                // selection.
                if (lastSearch != null) {
                    updateSearch(lastSearch);
                }
            }
        });

        resultsView.setScopeBarVisible(scopeBarVisible);
        // Inside the category pane or pager the list is returned as is; elsewhere the
        // popup_search_results resource decides whether it is wrapped in a PopupContainer.
        if (getId() == R.id.category_pane || this.getId() == R.id.category_pager) {
            return resultsView;
        } else {
            if (!getResources().getBoolean(R.bool.popup_search_results)) {
                return resultsView;
            } else {
                resultsView.setBackgroundResource(android.R.drawable.editbox_dropdown_light_frame);

                PopupContainer container2 = new PopupContainer(getActivity(), paddingLeft);
                container2.addView(resultsView);

                // Touches that reach the container itself ask the host to dismiss the search;
                // returning false leaves the event unconsumed.
                container2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        ((SearchHost) getActivity()).onSearchDismiss();
                        return false;
                    }
                });

                return container2;
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume recomputes scope bar visibility from the dictionary count and refreshes the
        // banner.
        DictionaryInfo[] dicts = DictionaryManager.getInstance(getActivity()).getDictionaries();
        resultsView.setScopeBarVisible(dicts.length > 1);
        bannerController.refresh();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each start sets up the toolbar search view and opens the search.
        FragmentActivity activity = getActivity();
        if(activity instanceof MainActivity) {
            ((MainActivity) activity).setupSearchView();
        }
        ((MainActivity) activity).openSearch();
    }


    @Override
    public void onStop() {
        // The pending selection observer is removed before stopping, so no suggestion is opened
        // while the fragment is stopped.
        if (observer != null) {
            getListAdapter().unregisterDataSetObserver(observer);
            observer = null;
        }
        super.onStop();
    }
}
