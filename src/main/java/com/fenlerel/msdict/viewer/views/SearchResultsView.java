/*
 * Hosts the search results list and a scope bar of dictionary segments, a filter-mode spinner and
 * a category spinner, and turns the user's choices into filter mode and filter text on one static
 * SearchListAdapter. initialize must run once the child views exist, because it looks them up,
 * binds the list and wires each control according to how many dictionaries the DictionaryManager
 * reports. Each choice updates the adapter and then calls setQuery, which settles the final mode
 * and reapplies the last query through applyScopeFilter. updateScopeUi rebuilds the bar only when
 * the adapter's getQuery equals the current dictionary id; otherwise it registers scopeObserver
 * and runs again on the next data change. onDetachedFromWindow removes both observers from the
 * shared adapter.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.SearchListAdapter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsView extends LinearLayout
{
    /**
     * One adapter is shared by every instance of this view, so its filter mode and filter text
     * outlive any single view.
     */
    static SearchListAdapter resultsAdapter = new SearchListAdapter();
    /**
     * Set by initialize, so setOnItemClickListener and the content observer both depend on
     * initialize having run.
     */
    private ListView listView;
    /**
     * Records whether scopeObserver is currently registered on the shared adapter, so each
     * unregister call matches an earlier register.
     */
    private boolean observerRegistered;
    
    /**
     * Names for the category spinner, with the "all categories" entry at index 0; null when the
     * current dictionary has no categories.
     */
    List<String> categories = null;
    /**
     * Position in the category spinner, where 0 means all categories; setupCategoriesSpinner
     * restores it whenever the spinner is rebuilt.
     */
    int selectedCategory = 0;
    /**
     * The filter mode the user chose (spinner or segments, -1: none); an empty query returns to it.
     */
    int selectedMode = -1;
    /**
     * Description of the dictionary being searched, replayed to a listener that registers later.
     */
    String currentDictName = null;
    
    /**
     * Receives the searched dictionary's description when the segments switch dictionary, and once
     * more at registration, when the value may still be null.
     */
    public interface SearchLanguageChangeListener 
    {
    	public void onSearchLanguageChanged(String newSearchDictName);
    }
    
    SearchLanguageChangeListener languageChangeListener;
    /**
     * Last text passed to setQuery; null until the first call, and every re-run of the search is
     * skipped while it stays null.
     */
    String query;

    public SearchResultsView(Context context)
    {
        this(context, null);
    }

    public SearchResultsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Does nothing while categories is null; otherwise it binds a fresh adapter, shows the spinner
     * and restores the previous position.
     */
    private void setupCategoriesSpinner(Spinner categorySpinner)
    {
        if(categories != null)
        {
            ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(getContext(), R.layout.search_category_spinner_text, categories);

            // tints the spinner background white on multi-pane layouts
            boolean isMultiPane = getResources().getBoolean(R.bool.multi_pane_layout);
            if (isMultiPane)
            {
                try
                {
                    // newDrawable gives this spinner its own copy, so the white filter does not
                    // tint other views sharing the same constant state; a null background or
                    // constant state throws here, and the catch keeps the default background.
                    Drawable spinnerBackground = categorySpinner.getBackground().getConstantState().newDrawable();
                    spinnerBackground.setColorFilter(getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
                    // setBackground exists from API 16, so older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        categorySpinner.setBackground(spinnerBackground);
                    } else
                    {
                        categorySpinner.setBackgroundDrawable(spinnerBackground);
                    }
                }
                catch(NullPointerException ignore)
                {
                }
            }
            
            catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setVisibility(View.VISIBLE);
            categorySpinner.setAdapter(catAdapter);
            categorySpinner.setSelection(selectedCategory);
        }
    }

    void refreshEmptyState()
    {
        if (resultsAdapter.getFilterMode() == -1 && resultsAdapter.isEmpty())
        {

        }
    }

    // contentObserver
    final DataSetObserver contentObserver = new DataSetObserver() 
    {
        // Invalidating the list makes it redraw with the adapter's new rows.
        public void onChanged() 
        {
            listView.invalidate();
            refreshEmptyState();
        }

        public void onInvalidated() 
        {
            refreshEmptyState();
        }
    };

    /**
     * Registered by updateScopeUi only while the adapter's getQuery differs from the current
     * dictionary id, so the scope bar is rebuilt as soon as the adapter's data changes;
     * updateScopeUi unregisters it first, which keeps it from being registered twice.
     */
    final DataSetObserver scopeObserver = new DataSetObserver() 
    {
        public void onChanged() 
        {
            updateScopeUi();  
        }

        public void onInvalidated() 
        {
            updateScopeUi();
        }
    };

    // Sets search filter mode
    void setFilterMode(int filterMode)
    {
        // Inputs 1 to 3 keep their value, while 0 ("none" in both the spinner and the segments)
        // and any other value give -1; for example, spinner position 3 gives wildcard mode 3.
        int mode = -1;
        switch (filterMode)
        {
            case 1: // filter_fuzzy
                mode = 1;
                break;
            case 2: // filter_keyword
                mode = 2;
                break;
            case 3: // filter_wild_card
                mode = 3;
                break;
            default:
                break;
        }

        // Kept in selectedMode because setQuery returns to it after an empty query or when leaving
        // content mode 4.
        selectedMode = mode;
        resultsAdapter.setFilterMode(mode);
        // Reruns the last query so the list reflects the new mode at once; before any query there
        // is nothing to rerun.
        if (query != null)
        {
            setQuery(query);
        }
    }

    public void setActivity(Activity activity)
    {
        resultsAdapter.setActivity(activity);
    }

    /**
     * With several dictionaries the segments choose the dictionary and the spinner chooses the
     * filter; with one bilingual dictionary the segments choose the filter; with none, neither
     * control is wired.
     */
    public void initialize(Context context)
    {
        observerRegistered = false;
        
        resultsAdapter.setSearchText(MSDictApp.getSelectedDictionaryUrl(context));
        final SearchResultsView view = this;
        listView = (ListView)findViewById(android.R.id.list);
        listView.setAdapter(resultsAdapter);
        // Touching the list hides the soft keyboard; returning false lets the same touch still
        // scroll the list or select an item.
        listView.setOnTouchListener(new OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
                InputMethodManager inputManager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });

        DictionaryManager dm = DictionaryManager.getInstance(context);
        DictionaryInfo[] dictionaryInfos = dm.getDictionaries();
        if (dictionaryInfos.length > 1)
        {
            SegmentedControl segmentedControl = (SegmentedControl)findViewById(R.id.scope_segments);
            segmentedControl.setVisibility(View.VISIBLE);
            // Shows the bar only because the segments were made visible on the line above.
            setScopeBarVisible(true);
            segmentedControl.setOnSegmentSelectListener(new SegmentedControl.OnSegmentSelectListener() 
            {
                @Override
                public void onSegmentSelected(int selected) 
                {
                    // The selected index lines up with getDictionaries order because the segments
                    // are added in that order below.
                    final DictionaryInfo di = DictionaryManager.getInstance(getContext()).getDictionaries()[selected];
                    resultsAdapter.setSearchText(di.getPath());
                    // Rebuilds the scope UI (categories, filter spinner) once the new list is loaded.
                    updateScopeUi();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The chosen path is stored under "LastOpenDict"; commit writes it
                    // synchronously before the listener is told.
                    editor.putString("LastOpenDict", di.getPath());
                    editor.commit();
                    currentDictName = di.getDescription();
                    if (languageChangeListener != null)
                    {
                        languageChangeListener.onSearchLanguageChanged(di.getDescription());
                    }
                    Spinner spinner = (Spinner)findViewById(R.id.scope_spinner);
                    // Switching dictionary resets the filter spinner to position 0, "none".
                    if (spinner.getSelectedItemPosition() > 0)
                    {
                        spinner.setSelection(0);
                    }
                    
                    if (query != null)                  
                    {
                        setQuery(query);
                    }
                }
            });

            String lastOpendDict = MSDictApp.getSelectedDictionaryUrl(getContext());
            int selected = 0;
            // Selects the segment whose path equals the stored URL, 0 if none matches, and the
            // last one if several match; for example, a stored path equal to the third
            // dictionary's path selects 2.
            for (int i = 0; i < dictionaryInfos.length; ++i) 
            {
                DictionaryInfo d = dictionaryInfos[i];
                if (lastOpendDict.equals(d.getPath())) 
                {
                    selected = i;
                }
                segmentedControl.addSegment(d.getName());
            }
            segmentedControl.setCurrentSegment(selected);

            if (DictionaryManager.getInstance(getContext()).isMonolingual())
            {
                // Mode 4 is the content search that setQuery keeps for monolingual dictionaries
                // only.
                resultsAdapter.setFilterMode(4);
            }
            // The filter spinner is filled for every dictionary, as the segments may switch to a
            // bilingual one later; updateScopeUi shows it only where it applies.
            {
                List<String> items = new ArrayList<String>();
                items.add(context.getString(R.string.filter_none));
                items.add(context.getString(R.string.filter_fuzzy));
                items.add(context.getString(R.string.filter_keyword));
                items.add(context.getString(R.string.filter_wild_card));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner spinner = (Spinner)findViewById(R.id.scope_spinner);
                spinner.setAdapter(adapter);
                // The position goes straight to setFilterMode, because the item order matches its
                // cases 0 to 3.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        setFilterMode(position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
        else if (dictionaryInfos.length == 1)
        {
            // A listener registered after this point still gets this name through
            // setOnSearchLanguageChangeListener.
            currentDictName = dictionaryInfos[0].getDescription();
            if (languageChangeListener != null)  
            {
                languageChangeListener.onSearchLanguageChanged(dictionaryInfos[0].getDescription());
            }
            if (DictionaryManager.getInstance(getContext()).isMonolingual())
            {
                resultsAdapter.setFilterMode(4);
            }
            else
            {
                SegmentedControl segmentedControl = (SegmentedControl)findViewById(R.id.scope_segments);
                // Here the segments carry filter modes, and the segment index is the setFilterMode
                // input, in the same order as the spinner items.
                segmentedControl.setOnSegmentSelectListener(new SegmentedControl.OnSegmentSelectListener() {
                	@Override
                	public void onSegmentSelected(int selected) {
                		setFilterMode(selected);
                	}
				});
            
                segmentedControl.addSegment(context.getString(R.string.filter_none));
                segmentedControl.addSegment(context.getString(R.string.filter_fuzzy));
                segmentedControl.addSegment(context.getString(R.string.filter_keyword));
                segmentedControl.addSegment(context.getString(R.string.filter_wild_card));
            }
        }
        
        AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
            {
                // Category filtering needs a filter, so keyword mode 2 is set when the adapter has
                // none.
                if(resultsAdapter.getFilter() == null)
                {
                    resultsAdapter.setFilterMode(2);
                }

                selectedCategory = position;
                String selectedName = null;
                // Position 0 leaves the filter text null, which lets setQuery choose the mode
                // itself again.
                if (position > 0)
                {
                    ArrayAdapter<String> categories = (ArrayAdapter<String>) parent.getAdapter();
                    selectedName = categories.getItem(position);
                }

                resultsAdapter.setFilterText(selectedName);

                // A null query becomes "" so that picking a category always reruns the search.
                String query = SearchResultsView.this.query == null ? "" : SearchResultsView.this.query;
                setQuery(query);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        };

        Spinner categorySpinner = (Spinner)findViewById(R.id.category);
        // The listener is attached before updateScopeUi gives the spinner an adapter, so the first
        // selection is handled.
        categorySpinner.setOnItemSelectedListener(categoryListener);
        updateScopeUi();
        // Removed again in onDetachedFromWindow, since the static adapter would otherwise keep
        // this view reachable.
        resultsAdapter.registerDataSetObserver(contentObserver);
        refreshEmptyState();
    }

    // The shared adapter outlives this view, so the view's observers leave it with the view.
    @Override
    protected void onDetachedFromWindow()
    {
        resultsAdapter.unregisterDataSetObserver(contentObserver);
        if (observerRegistered)
        {
            resultsAdapter.unregisterDataSetObserver(scopeObserver);
            observerRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The mode is chosen only when the adapter's getQuery is non-null and no category filter text
     * is set; with a category active, the mode set for categories stays. For example, in a
     * bilingual dictionary with selectedMode 1 and adapter mode 4, "abc" gives 1 and "a?c" gives
     * 3. The query is kept even when nothing is applied.
     */
    public void setQuery(String q)
    {
        query = q;

        if (resultsAdapter != null)
        {
            if (resultsAdapter.getQuery() != null) 
            {
                if (resultsAdapter.getFilterText() == null)
                {
                    if (DictionaryManager.getInstance(getContext()).isMonolingual()) 
                    {
                        resultsAdapter.setFilterMode(4);
                    }
                    // Content search is for a monolingual dictionary only.
                    else if (resultsAdapter.getFilterMode() == 4)
                    {
                        resultsAdapter.setFilterMode(selectedMode);
                    }

                    // Later rules override earlier ones: an empty query gives the chosen mode
                    // (-1 unless the user picked one), and a query
                    // containing ? or * gives wildcard mode 3 (for example "ab*" gives 3).
                    if ("".equals(q))
                        resultsAdapter.setFilterMode(selectedMode);

                    // Still we're not on category search
                    // enable wildcard search
                    if (q.contains("?") || q.contains("*")) 
                    {
                        resultsAdapter.setFilterMode(3);
                    }

                }
                resultsAdapter.applyScopeFilter(query);
            } 
        }
    }


    void updateScopeUi()
    {
        // Drops any earlier registration first, so each pass ends with at most one scopeObserver
        // registered.
        if (observerRegistered)
        {
            try
            {
                resultsAdapter.unregisterDataSetObserver(scopeObserver);
                observerRegistered = false;
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        
        DictionaryManager dm = DictionaryManager.getInstance(getContext());
        // Until the adapter's getQuery matches the current dictionary id, the rebuild waits for
        // scopeObserver to fire.
        if (!resultsAdapter.getQuery().equals(dm.getCurrentDictionaryId())) 
        {
            resultsAdapter.registerDataSetObserver(scopeObserver);
            observerRegistered = true;
        } 
        else
        {
            categories = null;
            Spinner scopeSpinner = (Spinner)findViewById(R.id.scope_spinner);
            Spinner categorySpinner = (Spinner)findViewById(R.id.category);
            View scopeSegments = findViewById(R.id.scope_segments);
            // Without categories, a monolingual dictionary hides the filter spinner and shows the
            // segments only when there are several dictionaries; a bilingual one always shows the
            // segments and shows the spinner only when there are several dictionaries, because
            // with one dictionary the segments already hold the filter modes.
            if (dm.hasCategories() == false)
            {
                if (DictionaryManager.getInstance(getContext()).isMonolingual())
                {
                    scopeSpinner.setVisibility(View.GONE);
                    if (dm.getDictionaries().length > 1)
                    {
                        scopeSegments.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    scopeSegments.setVisibility(View.VISIBLE);
                    if (dm.getDictionaries().length > 1)
                    {
                        scopeSpinner.setVisibility(View.VISIBLE);
                    }
                }
                categorySpinner.setVisibility(View.GONE);
                categorySpinner.setAdapter(null);
            }
            else
            {
                // For example, 3 categories give a list of 4, with "all categories" at index 0 so
                // that spinner positions line up with the category listener.
                if (dm.getCategoryCount() > 0)
                {  
                    categories = new ArrayList<String>();
                    categories.add(getContext().getString(R.string.menu_all_categories));
                    for(int i = 0;i < dm.getCategoryCount();i++)
                    {
                        categories.add(dm.getCategoryName(i));
                    }
                }

                // Dictionaries with categories search in keyword mode 2.
                resultsAdapter.setFilterMode(2);

                if (dm.getDictionaries().length > 1)
                {
                    scopeSegments.setVisibility(View.VISIBLE);
                    scopeSpinner.setVisibility(View.GONE);
                } 
                else
                {
                    // With one dictionary that has categories, the whole scope bar is hidden.
                    findViewById(R.id.scope_bar).setVisibility(View.GONE);
                }
                setupCategoriesSpinner(categorySpinner);
            }
            // A query set while another dictionary was current runs again with this one's modes.
            if (query != null)
            {
                setQuery(query);
            }
        }
    }

    /**
     * Returns the static adapter that every instance shares.
     */
    public SearchListAdapter getAdapter()
    {
    	return resultsAdapter;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	// A NullPointerException from the standard layout pass is logged and swallowed, which
    	// skips that layout pass instead of ending the app.
    	try
    	{
    		super.onLayout(changed, left, top, right, bottom);
    	}
    	catch(NullPointerException e)
    	{
    		Log.e("MSDict.SRView", "onLayout NPE");
    	}
    }

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Registering reports currentDictName at once, which is null when initialize has not set one,
	 * for example when there are no dictionaries.
	 */
	public void setOnSearchLanguageChangeListener(SearchLanguageChangeListener callback)
	{
		languageChangeListener = callback;
		
		if (languageChangeListener != null)
		{
			languageChangeListener.onSearchLanguageChanged(currentDictName);
		}
	}
	
	public void setScopeBarVisible(boolean visible) {
		View segments = findViewById(R.id.scope_segments);
		
		// The bar is shown only when it is requested and the segments are visible; for example,
		// true with the segments GONE still hides the bar.
		visible &= segments.getVisibility() == View.VISIBLE;
		
		View scopeBar = findViewById(R.id.scope_bar);
		
		if (visible)
			scopeBar.setVisibility(View.VISIBLE);
		else
			scopeBar.setVisibility(View.GONE);
	}
}
