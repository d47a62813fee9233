/*
 * Shows a table of contents for the installed dictionaries and reports each chosen entry to the
 * host as an article URL. With no URL argument, a combined adapter lists the root tree of every
 * dictionary, adding a heading row per dictionary when there is more than one. With a URL
 * argument, it lists only the subtree that URL addresses. The trees are loaded once into a static
 * list that all instances share, one dictionary after another through DictionaryLoader callbacks.
 * Each completion refreshes the list and may apply a URL selection that was requested before the
 * adapter existed.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.engine.model.TocNode;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.article.ArticleContent;

import java.util.ArrayList;

public class TocFragment extends BaseListFragment
{
    /**
     * Either a CombinedTocAdapter or a UrlTocAdapter, chosen in onCreate by whether a URL argument
     * was given; it is null before onCreate.
     */
    BaseListAdapter adapter;
    private ListView listView;
    /**
     * Static, so a finished load carries over to new fragment instances. It becomes true only when
     * every dictionary has loaded or when none exist.
     */
    static boolean dictionariesLoaded = false;

    TocNode rootNode = null;

    /**
     * A selection asked for through selectByUrl before the adapter existed; refreshAdapter applies
     * it and then clears it.
     */
    String pendingUrl = null;

    // Recursively finds the child TocNode whose path equals the given one
    static TocNode findChildByPath(TocNode node, String path)
    {
        // The search is depth-first and looks only at entries that have children, so a leaf's path
        // never matches and the first match in tree order wins. An empty node gives null.
        for (int i = 0; i < node.getCount(); i++)
        {
            if (node.hasChildren(i))
            {
                TocNode childNode = node.getChild(i);

                if (path.equals(node.getPath(i)))
                {
                    return childNode;
                }

                childNode = findChildByPath(childNode, path);

                if (childNode != null)
                {
                    return childNode;
                }
            }
        }
        return null;
    }



    public static TocFragment newInstance(String tocFileUrl)
    {
        TocFragment f = new TocFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        // With no URL the key stays absent, and that makes onCreate pick the combined adapter.
        if (tocFileUrl != null)
        {
            args.putString("url", tocFileUrl);

        }
        return f;
    }

    private boolean isMultiPane()
    {
        // Before the fragment is attached there is no activity, so the single-pane look is
        // assumed.
        if(getActivity() != null)
            return getActivity().getResources().getBoolean(R.bool.multi_pane_layout);
        else
            return false;
    }
    /**
     * Builds the URL dictTitle?query for one entry of node. The query's direct-display flag is set
     * to 0 for an entry that has children and to 1 for a leaf.
     */
    String buildItemUrl(String dictTitle, TocNode node, int position)
    {
        QueryBuilder qb = new QueryBuilder();
        qb.setType((byte) 1);
        qb.setPath(node.getPath(position));

        if (node.hasChildren(position))
        {
            qb.setDirectDisplay((byte) 0);
        }
        else
        {
            qb.setDirectDisplay((byte) 1);
        }
        return dictTitle + "?" + qb.toString();
    }

    void selectItem(int position)
    {
        // The highlight moves even for a heading row. Only String items are reported to the host,
        // and heading rows never give one.
        adapter.setSelectedIndex(position);

        Object selectedItem = adapter.getItem(position);

        if (String.class.isInstance(selectedItem))
        {
            String url = (String) selectedItem;

            ((MSDictApp.ViewerHost)getActivity()).onFragmentShown(this, url);
        }
    }

    /**
     * Compares the URL with the URL strings the adapter returns. No match, or a null URL,
     * clears the selection to -1. Before the adapter exists, the value is kept in pendingUrl.
     */
    public void selectByUrl(String selectedUrl)
    {
        if (adapter == null)
        {
            this.pendingUrl = selectedUrl;
        }
        else
        {
            if (selectedUrl != null)
            {
                // Heading rows give null items and so never match; the first equal URL wins.
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (selectedUrl.equals(adapter.getItem(i)))
                    {
                        adapter.setSelectedIndex(i);
                        return;
                    }
                }
                adapter.setSelectedIndex(-1);
            }
            else
            {
                adapter.setSelectedIndex(-1);
            }
        }
    }

    @Override
    public BaseListAdapter getListAdapter()
    {
        return adapter;
    }

    @Override
    protected void onSelectionRequested()
    {
        selectDefaultItem();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class CombinedTocAdapter extends BaseListAdapter
    {
        // Returns true if this TOC contains multiple dictionaries,
        // in which case the TOC root nodes have a special layout
        boolean hasMultipleDictionaries()
        {
            // With a single dictionary no heading rows are added, so list positions map straight
            // onto that tree.
            return dictionaries.size() > 1;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // False because heading rows are disabled through isEnabled.
            return false;
        }

        @Override
        public int getCount()
        {
            // Count all items in all TOC trees
            int count = 0;

            for (int i = 0; i < dictionaries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    // One for the heading
                    count++;
                }

                count += dictionaries.get(i).tree.getCount();
            }
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            // Walks the dictionaries, taking each heading row and each tree size off position
            // until the position falls inside one tree. With trees of 3 and 4 entries, position 5
            // becomes 4 after the first heading, 1 after the first tree, and 0 after the second
            // heading, which gives the second tree's first entry. Heading rows and positions past
            // the end give null.
            for (int i = 0; i < dictionaries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    if (position == 0)
                    {
                        return null;
                    }
                    position -= 1;
                }

                int cnt = dictionaries.get(i).tree.getCount();

                if (position < cnt)
                {
                    return buildItemUrl(dictionaries.get(i).title, dictionaries.get(i).tree,
                        position);
                }
                position -= cnt;
            }
            return null;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Uses the same walk as getItem. It returns 2 for a heading row, 1 for an entry with
            // children, 0 for a leaf and -1 past the end; the first three match getViewTypeCount.
            for (int i = 0; i < dictionaries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    if (position == 0)
                    {
                        return 2;
                    }
                    position -= 1;
                }

                int cnt = dictionaries.get(i).tree.getCount();

                if (position >= cnt)
                {
                    position -= cnt;
                    continue;
                }

                return dictionaries.get(i).tree.hasChildren(position) ? 1 : 0;
            }
            return -1;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);

            ImageView arrowView = null;

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView label = (TextView) v.findViewById(R.id.text);

            boolean isTitle = false;
            String name = null;

            // Repeats the position walk. A heading row takes its label from the entry's path
            // field, and only entries with children show the arrow, whose image depends on the
            // pane layout.
            for (int i = 0; i < dictionaries.size(); i++)
            {
                if (hasMultipleDictionaries())
                {
                    if (position == 0)
                    {
                        name = dictionaries.get(i).path;
                        isTitle = true;
                        break;
                    }
                    position -= 1;
                }

                int cnt = dictionaries.get(i).tree.getCount();

                if (position >= cnt)
                {
                    position -= cnt;
                    continue;
                }

                name = dictionaries.get(i).tree.getName(position);

                if (dictionaries.get(i).tree.hasChildren(position))
                {
                    arrowView = (ImageView) v.findViewById(R.id.menu_icon);

                    if(isMultiPane())
                        arrowView.setImageResource(R.drawable.arrow_full_right);
                    else
                        arrowView.setImageResource(R.drawable.arrow_full_right_black);
                    arrowView.setVisibility(View.VISIBLE);

                }
                break;
            }

            label.setText(HeadwordFormatter.format(name, MSDictApp.getTypeface(getActivity())));

            if (isTitle)
            {
                // Dictionary headings are shown in bold on a darker background
                label.setTypeface(label.getTypeface(), Typeface.BOLD);

                if(isMultiPane())
                {
                    v.setBackgroundColor(Color.rgb(24, 89, 139));
                }
                else {
                    v.setBackgroundColor(Color.argb(0x30, 0, 0, 0));
                }
            }

            // Cleared on every row so no list item shows an icon.
            icon.setImageResource(android.R.color.transparent);
            return v;
        }

        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        @Override
        public boolean isEmpty()
        {
            return dictionaries == null || dictionaries.size() == 0;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Heading rows cannot be clicked or selected.
            return getItemViewType(position) != 2;
        }
    }

    /**
     * Shared by all instances and by the running loader; onCreate replaces it whenever a load has
     * not finished.
     */
    static ArrayList<DictionaryEntry> dictionaries;

    class DictionaryEntry
    {
        String title;
        String path;
        TocNode tree;

        DictionaryEntry(String title, String path, ArticleContent articleContent)
        {
            this.title = title;
            this.path = path;
            this.tree = new TocNode(articleContent);
        }
    }

    /**
     * Loads TOC roots one dictionary at a time, each completion starting the next index, so
     * entries are appended in dictionary order. An error stops the chain, and dictionariesLoaded
     * then stays false. A newer load replacing the shared list also stops it.
     */
    class DictionaryLoader extends DictionaryManager.DictionaryLoadCallback
    {
        boolean failed = false;
        int dictIndex;
        /**
         * Compared with the shared list in onFinished to tell whether this chain is still the
         * current one.
         */
        final ArrayList<DictionaryEntry> list = dictionaries;

        DictionaryLoader(Context context, int dictIndex)
        {
            // Only indices below the manager's dictionary count reach this point, because
            // onFinished checks the index before it builds the next loader.
            super(DictionaryManager.getInstance(context).getDictionaries()[dictIndex].getUrl()
                + "?special&locate&idx=0");
            this.dictIndex = dictIndex;
        }

        @Override
        public void onFinished()
        {
            if (list != dictionaries)
                return;
            // The list refreshes after every dictionary, including a failed one, so entries appear
            // as they load.
            refreshAdapter();

            if (!failed)
            {
                dictIndex++;
                if (dictIndex >= getManager().getDictionaries().length)
                {
                    // Reached after the last index: with three dictionaries, finishing index 2
                    // moves dictIndex to 3, marks the load done and selects the default item.
                    dictionariesLoaded = true;
                    selectDefaultItem();
                }
                else
                {
                    DictionaryLoader dl = new DictionaryLoader(getContext(), dictIndex);
                    getManager().load(dl);
                }
            }
        }

        @Override
        public void onArticleLoaded(String key, ArticleContent articleContent, String crossLinkFullPath)
        {
            // URLs and UrlTocAdapter lookups use the title, while the current dictionary id
            // becomes the path that heading rows display.
            DictionaryEntry e = new DictionaryEntry(getManager().getDictionaryName(), getManager().getCurrentDictionaryId(),
                    articleContent);

            list.add(e);
        }

        @Override
        public void onError(Throwable error)
        {
            // Marks the failure so onFinished does not advance to the next dictionary.
            failed = true;
            super.onError(error);
        }
    }

    void selectDefaultItem()
    {
        // Needs a view and a host that accepts this list. The activity is cast to TocHost without
        // a check, so it must implement that interface.
        if (getView() != null && ((TocHost) getActivity()).canHandleListFragment(this))
        {
            int position = 0;

            if (!(adapter.getCount() == 0))
            {

                if (adapter instanceof CombinedTocAdapter && ((CombinedTocAdapter) adapter).hasMultipleDictionaries())
                {
                    // Skips the heading row at position 0, so the first real entry of the first
                    // dictionary is chosen.
                    position = 1;
                }
                selectItem(position);

            }
        }
    }

    void refreshAdapter()
    {
        // Does nothing until onCreateView has set listView; onStart and onResume call it again
        // once the view exists.
        if (getView() != null && listView != null)
        {
            // A URL adapter may still lack its subtree if the dictionaries had not loaded when it
            // was made, so each refresh retries the lookup.
            if (listView.getAdapter() instanceof UrlTocAdapter)
            {
                ((UrlTocAdapter) listView.getAdapter()).loadTocTree();
            }
            ((BaseListAdapter)listView.getAdapter()).notifyDataSetChanged();

            if (pendingUrl != null)
            {
                selectByUrl(pendingUrl);
                // Cleared after one attempt, so a URL with no match stays unselected and is not
                // retried.
                pendingUrl = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // A finished load is reused. One still running is started again for this instance, which
        // its refreshes reach, and the older chain stops. With no dictionaries there is nothing to
        // load, so it is marked loaded at once.
        if (!dictionariesLoaded)
        {
            // Load TOC trees for all dictionaries
            dictionaries = new ArrayList<DictionaryEntry>();
            DictionaryManager dictionaryManager = DictionaryManager
                .getInstance(getActivity());

            if (dictionaryManager.getDictionaries() == null
                || dictionaryManager.getDictionaries().length == 0)
            {
                dictionariesLoaded = true;
            }
            else
            {
                DictionaryLoader dl = new DictionaryLoader(getActivity(), 0);
                dictionaryManager.load(dl);
            }
        }
        String tocFileUrl = null;

        if (getArguments() != null)
        {
            tocFileUrl = getArguments().getString("url");
        }

        if (tocFileUrl == null)
        {
            // The combined adapter reads the static list directly, so it fills in as loading goes
            // on.
            adapter = new CombinedTocAdapter();
        }
        else
        {
            adapter = new UrlTocAdapter(tocFileUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (!((MainActivity)getActivity()).isMultiPane())
        {
            // In single-pane mode the list replaces whatever the container held; in multi-pane
            // mode the container's views are kept.
            container.removeAllViews();
        }

        View v = inflater.inflate(R.layout.toc, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectItem(position);
            }
        });
        listView.setAdapter(adapter);
        View noDictText = v.findViewById(android.R.id.empty);
        // The empty-list text stays hidden, even while the adapter has no entries.
        noDictText.setVisibility(View.INVISIBLE);

        ((MainActivity)getActivity()).setTitle(R.string.drawer_contents);
        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        ((MainActivity)getActivity()).clearToolbarMenu();

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes in case loading finished while the fragment was not in the foreground.
        refreshAdapter();

        // In multi-pane mode the search toolbar and search view are shown and the search is set
        // up; in single-pane mode the search view is hidden.
        if(isMultiPane())
        {
            Toolbar tBar = (android.support.v7.widget.Toolbar) getActivity().findViewById(R.id.searchbar);
            if (tBar != null)
                tBar.setVisibility(View.VISIBLE);

            View searchBar = getActivity().findViewById(R.id.search_view);
            if (searchBar != null) {


                searchBar.setVisibility(View.VISIBLE);
            }
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).setupSearchView();
            }
        }
        else
        {
            View searchBar = getActivity().findViewById(R.id.search_view);
            if (searchBar != null) {


                searchBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        refreshAdapter();
    }

    // Shows the TOC subtree addressed by a URL.
    class UrlTocAdapter extends BaseListAdapter
    {
        TocNode tocTree;
        String dictName;
        String dictPath;

        UrlTocAdapter(String url)
        {
            // The host gives the dictionary title that loadTocTree compares without regard to
            // case. The path is resolved before it is used as the subtree key.
            ParsedUrl ou = ParsedUrl.parse(url);
            dictName = ou.getHost();
            dictPath = PathResolver.resolve(ou.getPath()).getPath();
        }

        public void loadTocTree()
        {
            // Looked up only until found. A missing dictionary or path leaves the tree null, so
            // the list stays empty and the next refresh tries again.
            if (tocTree == null)
            {
                // Look the subtree up among the loaded dictionary trees
                for (int i = 0; i < dictionaries.size(); i++)
                {
                    DictionaryEntry e = dictionaries.get(i);

                    if (e.title.equalsIgnoreCase(dictName))
                    {
                        tocTree = findChildByPath(e.tree, dictPath);
                        break;
                    }
                }
            }
            // Notifies even when the lookup fails, so an empty list is redrawn too.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return tocTree == null ? 0 : tocTree.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            // The URLs use the host name taken from the parsed URL, not the stored dictionary
            // title.
            return buildItemUrl(dictName, tocTree, position);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView label = (TextView) v.findViewById(R.id.text);

            // Only called for positions below getCount, which is 0 while tocTree is null.
            String name = tocTree.getName(position);

            label.setText(HeadwordFormatter.format(name,
                MSDictApp.getTypeface(getActivity())));

            if (tocTree.hasChildren(position))
            {
                ImageView arrowView = (ImageView) v.findViewById(R.id.menu_icon);

                if(isMultiPane())
                    arrowView.setImageResource(R.drawable.arrow_full_right);
                else
                    arrowView.setImageResource(R.drawable.arrow_full_right_black);
                arrowView.setVisibility(View.VISIBLE);

            }

            // Don't display icons in lists
            icon.setImageBitmap(BitmapFactory.decodeResource(
                getResources(), android.R.color.transparent));
            return v;
        }

        @Override
        public boolean isEmpty()
        {
            return tocTree == null || tocTree.getCount() == 0;
        }
    }
}
