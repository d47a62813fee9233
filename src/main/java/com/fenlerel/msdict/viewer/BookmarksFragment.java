/*
 * Shows one folder of the bookmark tree as a list. The folder is reached from the store's root by
 * following the index list in the "path" argument. Tapping a folder row asks the host to show it
 * by its "//bookmarks/..." path string. Tapping any other row hands the host a window of nearby
 * bookmark URIs with the tapped one selected. Row menus, the context menu and the toolbar menu
 * delete, rename, move, clear and add folders, and deletions are written back through
 * BookmarkStore. The list redraws on any shared preference change, through a listener registered
 * in onResume and removed in onStop.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dialogs.ClearBookmarksDialog;

import java.util.ArrayList;

public class BookmarksFragment extends BaseListFragment {

    /**
     * Implemented by a host activity that can page through several bookmarked entries; paths holds
     * their URIs and selectedIndex is the position in that list to show first.
     */
    public interface BookmarkPathListener {
        void openBookmarks(ArrayList<String> paths, int selectedIndex);
    }

    /**
     * Rows are the children of currentFolder by index, so every position passed here is a child
     * index in that folder.
     */
    class BookmarksAdapter extends BaseListFragment.BaseListAdapter {

        @Override
        public int getCount() {
            // An unresolved path leaves currentFolder null, which reads as an empty folder.
            return (currentFolder == null) ? 0 : currentFolder.getChildCount();
        }

        @Override
        public void showItemMenu(final int position, View anchor) {
            // Kept in a field so onStop can dismiss it.
            popupMenu = new PopupMenu(getActivity(),
                    anchor);
            popupMenu.getMenuInflater().inflate(R.menu.bookmarks_context,
                    popupMenu.getMenu());
            // Moving is offered only for non-folder rows; getFolder returns non-null for folders.
            if (currentFolder.getFolder(position) != null)
                popupMenu.getMenu().findItem(R.id.moveBookmarksItem).setVisible(false);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.deleteBookmarksItem) {
                        // Removes the child at this row's index and writes the whole store back.
                        currentFolder.remove(position);
                        BookmarkStore.persistBookmarks(getActivity());
                    } else if (item.getItemId() == R.id.renameBookmarksItem) {
                        showRenameDialog(position);
                    } else if (item.getItemId() == R.id.moveBookmarksItem) {
                        showMoveDialog(position);
                    } else {
                        // Items not listed above are left unhandled.
                        return false;
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The base adapter may hand back a recycled row, so every view below is set on each
            // call.
            view = super.getView(i, view, viewGroup);
            TextView title = (TextView) view
                    .findViewById(R.id.text);
            Typeface typeface = MSDictApp.getTypeface(getActivity());
            title.setText(HeadwordFormatter.format(
                    currentFolder.getTitle(i), typeface));

            int iconId = R.drawable.ic_document;
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            // Folders get the folder icon; other rows get a transparent image so that a recycled
            // row does not keep a folder icon.
            if (currentFolder.getFolder(i) != null) {
                iconId = R.drawable.ic_folder;
                iconView.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), iconId));
            } else {
                iconView.setImageResource(android.R.color.transparent);
            }

            View actionIcon = view
                    .findViewById(R.id.menu_icon);
            actionIcon.setVisibility(View.VISIBLE);

            return view;
        }

    }

    /**
     * Child indices from the root of the bookmark store down to the shown folder; null means the
     * root itself.
     */
    ArrayList<Integer> path;
    BookmarksAdapter adapter;
    private PopupMenu popupMenu;
    /**
     * The folder resolved from path in onCreate, or null when the path does not lead to a folder.
     */
    com.fenlerel.msdict.engine.data.BookmarkNode currentFolder;
    /**
     * Ended before an item opens.
     */
    ActionMode actionMode = null;
    /**
     * Redraws the list on any preference change; registered in onResume and unregistered in
     * onStop.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            refreshList();
        }

    };

    public BookmarksFragment() {
        // Gives every instance an argument bundle so newInstance can put the path straight into
        // getArguments().
        setArguments(new Bundle());
    }

    /**
     * For example, path [2, 5] shows the sixth child of the third child of the root.
     */
    static BookmarksFragment newInstance(ArrayList<Integer> path) {
        BookmarksFragment f = new BookmarksFragment();
        f.getArguments().putIntegerArrayList("path", path);
        return f;
    }

    /**
     * Turns a string such as "//bookmarks/2/5" into [2, 5]. A string without the prefix throws
     * IllegalArgumentException. An empty or non-numeric segment, as in "//bookmarks/" or
     * "//bookmarks/2/", makes parseInt throw NumberFormatException.
     */
    public static ArrayList<Integer> parsePath(String path) {
        if (!path.startsWith("//bookmarks/"))
            throw new IllegalArgumentException();
        path = path.substring("//bookmarks/".length());
        ArrayList<Integer> result = new ArrayList<>();
        // Each pass takes the number before the next slash and drops it along with the slash; when
        // no slash is left, the remainder is the last index.
        while (true) {
            int idx = path.indexOf('/');
            if (idx < 0)
                break;
            result.add(Integer.parseInt(path.substring(0, idx)));
            path = path.substring(idx + 1);
        }
        result.add(Integer.parseInt(path));

        return result;
    }

    /**
     * Needs the fragment's view, which exists while the preference listener is registered between
     * onResume and onStop.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        getView().findViewById(android.R.id.empty).setVisibility(
                adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    private void showClearDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.addToBackStack(null);
        ClearBookmarksDialog f = new ClearBookmarksDialog();
        // Request code 101 is what onActivityResult checks before clearing the folder.
        f.setTargetFragment(this, 101);
        t.add(f, ClearBookmarksDialog.class.getCanonicalName());
        // The dialog is put on the back stack, so Back closes it.
        t.commitAllowingStateLoss();
    }

    /**
     * A null URI marks a folder row, which the host opens by its path string. For an entry row,
     * the URIs of entry rows within 35 positions on each side form the list passed to
     * BookmarkPathListener. For example, tapping row 40 of 100 scans rows 5 to 75, skipping
     * folders. selectedPos is then the index in that list of the last URI equal to the tapped one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void openItem(int i) {
        if (actionMode != null)
            actionMode.finish();
        adapter.setSelectedIndex(i);
        MSDictApp.ViewerHost host = (MSDictApp.ViewerHost) getActivity();
        String word = currentFolder.getUri(i);
        if (word == null) {
            host.onFragmentShown(this, buildPathString(i));
        } else {
            ArrayList<String> paths = new ArrayList<String>();
            int selectedPos = 0;
            // The window is clamped to the folder: tapping row 2 of 10 scans rows 0 to 9.
            int first = Math.max(0, i - 35);
            int last = Math.min(adapter.getCount() - 1, i + 35);
            for (int a = first; a <= last; a++) {
                String uri = currentFolder.getUri(a);
                if (uri != null) {
                    paths.add(uri);
                    if (uri.equals(word)) {
                        selectedPos = paths.size() - 1;
                    }
                }
            }
            // A host that does not implement the listener gets nothing for entry rows beyond the
            // row selection above.
            if (getActivity() instanceof BookmarkPathListener) {
                ((BookmarkPathListener) getActivity()).openBookmarks(paths, selectedPos);
            }
        }
    }

    /**
     * In single-pane layouts the title goes to the activity toolbar. In multi-pane layouts it goes
     * into the title view inside v, and nothing happens when v is null.
     */
    void updateTitle(String txt, View v) {
        if (!((MainActivity) getActivity()).isMultiPane()) {
            ((MainActivity) getActivity()).setTitle(txt);
            ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        } else if (v != null) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.bookmarkToolbar);
            TextView title = (TextView) v.findViewById(R.id.bookmarkToolbarTitle);
            title.setText(txt);
        }
    }

    /**
     * The dialog gets the child node itself, not its index.
     */
    void showRenameDialog(int index) {
        BookmarkRenameDialog dialog = BookmarkRenameDialog.newInstance(currentFolder
                .getChild(index));
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public BaseListAdapter getListAdapter() {
        return adapter;
    }

    void showMoveDialog(int index) {
        BookmarkMoveDialog dialog = BookmarkMoveDialog.newInstance(
                currentFolder.getChild(index));
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Path string of a child row: with path [2, 5], buildPathString(3) gives "//bookmarks/2/5/3",
     * and with a null path it gives "//bookmarks/3".
     */
    String buildPathString(int itemIndex) {
        String result = "//bookmarks/";
        int a;
        for (a = 0; path != null && a < path.size(); a++)
            result += path.get(a) + "/";
        result += itemIndex;
        return result;
    }

    /**
     * Opens the first row on its own only when it is an entry; a folder in first place, or an
     * empty list, opens nothing.
     */
    @Override
    protected void onSelectionRequested() {
        if (adapter.getCount() > 0) {
            if (currentFolder.getFolder(0) == null)
                openItem(0);
        }
    }

    /**
     * True when this fragment sits in the details pane itself, or when the details pane does not
     * hold a BookmarksFragment; the menu methods act only in that case.
     */
    boolean isTopLevel() {
        return getId() == R.id.details_pane
                || !(getActivity().getSupportFragmentManager().findFragmentById(
                R.id.details_pane) instanceof BookmarksFragment);
    }

    /**
     * Path string of the shown folder: [2, 5] gives "//bookmarks/2/5", and a null path gives
     * "//bookmarks/" with its trailing slash.
     */
    String buildPath() {
        String path = "//bookmarks/";
        if (this.path != null) {
            String separator = "";
            for (int i = 0; i < this.path.size(); i++) {
                int idx = this.path.get(i);
                path += separator + idx;
                separator = "/";
            }
        }

        return path;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code set in showClearDialog, and result 1 is the only result acted
        // on. Only the shown folder's children are cleared, and then the store is saved.
        if (requestCode == 101 && resultCode == 1 && currentFolder != null) {
            currentFolder.clear();
            BookmarkStore.persistBookmarks(getActivity());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (isActive()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            if (item.getItemId() == R.id.deleteBookmarksItem) {
                // Measured before removal; a folder with no children counts as a non-folder here.
                boolean isFolder = currentFolder.getChild(info.position).getChildCount() > 0;
                currentFolder.remove(info.position);
                BookmarkStore.persistBookmarks(getActivity());

                // Leaves this screen after removing a non-empty folder or the last child, provided
                // the host can handle this list fragment.
                boolean leave = isFolder || currentFolder.getChildCount() == 0;
                TocHost host = (TocHost) getActivity();
                if (leave && host.canHandleListFragment(this))
                    ((MainActivity) getActivity()).goBack();

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new BookmarksAdapter();
        // Starts at the root and walks down path below.
        currentFolder = BookmarkStore.getBookmarks(getActivity());
        if (getArguments() != null)
            path = getArguments().getIntegerArrayList("path");
        // An out-of-range index, or one on the way that is not a folder, leaves currentFolder null,
        // so the list shows no rows.
        if (path != null) {
            for (Integer i : path) {
                if (currentFolder == null || i >= currentFolder.getChildCount()) {
                    currentFolder = null;
                    break;
                } else {
                    currentFolder = currentFolder.getFolder(i);
                }
            }
        }

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Typeface typeface = MSDictApp.getTypeface(getActivity());
        menu.setHeaderTitle(HeadwordFormatter.format(
                currentFolder.getTitle(info.position), typeface));

        menu.add(0, R.id.deleteBookmarksItem, 0, R.string.menu_remove_from_bookmarks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (isTopLevel()) {
            // Checked so that a menu that already holds the bookmark items does not get them
            // twice.
            if (menu.findItem(R.id.new_folder) == null) {
                inflater.inflate(R.menu.bookmarks, menu);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // In single-pane layouts the fragment replaces whatever the container shows.
        if (!((MainActivity) getActivity()).isMultiPane())
            container.removeAllViews();

        View v = inflater.inflate(R.layout.favorites, container,
                false);
        ListView list = (ListView) v.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                openItem(position);
            }
        });

        list.setAdapter(adapter);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Single pane: the search view is hidden, and the activity toolbar is cleared, given the
        // bookmark menu and routed to onOptionsItemSelected.
        if (!((MainActivity) activity).isMultiPane()) {
            View search_view = activity.findViewById(R.id.search_view);
            search_view.clearFocus();
            search_view.setVisibility(View.GONE);
            ((MainActivity) getActivity()).setToolbarTitleVisible(true);
            ((MainActivity) getActivity()).clearToolbarMenu();
            toolbar.inflateMenu(R.menu.bookmarks);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onOptionsItemSelected(menuItem);
                    return true;
                }
            });
        } else {

            // Multi pane: the fragment's own toolbar in its layout carries the menu.
            Toolbar bookmarkToolbar = (Toolbar) v.findViewById(R.id.bookmarkToolbar);
            bookmarkToolbar.inflateMenu(R.menu.bookmarks);
            TextView bookmarkToolbarTitle = (TextView) v.findViewById(R.id.bookmarkToolbarTitle);

            if (!(bookmarkToolbarTitle == null)) {
                // All-caps styling is kept only for a folder whose name matches the favorites
                // drawer label.
                if (currentFolder == null || !currentFolder.getName().equals(getString(R.string.drawer_favorites)))
                    bookmarkToolbarTitle.setAllCaps(false);
            }

            bookmarkToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onOptionsItemSelected(menuItem);
                    return true;
                }
            });
        }

        updateTitle(currentFolder == null ? "" : currentFolder.getName(), v);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are handled only by the fragment that isTopLevel selects.
        if (!isTopLevel())
            return false;

        boolean result = true;
        // With no folder (an unresolved path) a new folder has nowhere to go.
        if (item.getItemId() == R.id.new_folder && currentFolder != null) {
            NewFolderDialog dialog = NewFolderDialog.newInstance(
                    currentFolder, null);
            dialog.show(getFragmentManager(), null);
        } else if (item.getItemId() == R.id.clear_bookmarks) {
            showClearDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isTopLevel()) {
            // The new-folder item shows only while this fragment is the details pane or its
            // container is visible.
            boolean visible = getId() == R.id.details_pane
                    || getActivity().findViewById(getId()).getVisibility() == View.VISIBLE;
            // Relies on onCreateOptionsMenu having inflated the bookmarks menu under the same
            // isTopLevel check.
            menu.findItem(R.id.new_folder).setVisible(visible);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first so that changes made while stopped show up.
        refreshList();
        if (((MainActivity) getActivity()).isMultiPane()) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.searchbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
            View search_view = getActivity().findViewById(R.id.search_view);
            if (search_view != null) {
                search_view.setVisibility(View.VISIBLE);
            }
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).updateLayout();
        } else {
            View search_view = getActivity().findViewById(R.id.search_view);
            if (search_view != null) {
                search_view.setVisibility(View.GONE);
            }

        }
        // Paired with the unregister call in onStop.
        MSDictApp.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);

        // In the details pane, reports the folder name (or null) and its path string to the host.
        if (getId() == R.id.details_pane) {
            ((ArticleFragment.WordDayListener) getActivity()).openWord(currentFolder == null ? null : currentFolder.getName(), buildPath(), false);
        }
    }

    @Override
    public void onStop() {
        //remove the preferences listener
        MSDictApp.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        //show the search bar again
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.searchbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        // Dismisses a row menu left open so it does not outlive the stop.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        super.onStop();
    }
}
