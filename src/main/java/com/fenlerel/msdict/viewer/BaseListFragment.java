package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Base of the list screens (search results, history, bookmarks, table of contents). The
 * subclass inflates a layout holding a ListView with the id android.R.id.list and supplies its
 * adapter through getListAdapter.
 */
public abstract class BaseListFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the list screens.
     */
    public interface TocHost {
        /**
         * True when the host shows the items of this list fragment now (so the fragment may open
         * its default item or leave after its last item is deleted).
         */
        boolean canHandleListFragment(BaseListFragment fragment);

        Activity getHostActivity();
    }

    /**
     * Adapter of the list rows. getView inflates R.layout.list_item (ids text, icon, menu_icon);
     * subclasses fill it in. The menu icon is hidden unless a subclass shows it; tapping it calls
     * showItemMenu.
     */
    public abstract static class BaseListAdapter extends BaseAdapter {
        private int selectedIndex = -1;
        private boolean active = true;
        private AbsListView listView;

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (parent instanceof AbsListView) {
                listView = (AbsListView) parent;
            }
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            }
            View menuIcon = v.findViewById(R.id.menu_icon);
            menuIcon.setVisibility(View.GONE);
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    showItemMenu(position, anchor);
                }
            });
            v.setActivated(active && position == selectedIndex);
            return v;
        }

        /**
         * Shows the popup menu of the row at position, anchored at the row's menu icon. Without
         * a menu (TocFragment's arrow) the tap opens the row like a tap on the row itself.
         */
        public void showItemMenu(int position, View anchor) {
            if (listView != null) {
                listView.performItemClick((View) anchor.getParent(), position, getItemId(position));
            }
        }

        /**
         * Marks the row at index as selected (-1: none) and scrolls the list to it when it is
         * off screen.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
            if (listView != null && index >= 0 && index < getCount()
                    && (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition())) {
                listView.setSelection(index);
            }
        }

        /**
         * While inactive the selected row is not marked.
         */
        public void setActive(boolean active) {
            this.active = active;
            notifyDataSetChanged();
        }
    }

    /**
     * The fragment whose list created the context menu last.
     */
    private static BaseListFragment contextMenuFragment;

    public abstract BaseListAdapter getListAdapter();

    /**
     * Opens the list's default item. Called once when the fragment is first created and the host
     * can handle this list.
     */
    protected abstract void onSelectionRequested();

    /**
     * The renderer of the rows and their selection. MainActivity activates it while the details
     * pane is visible, so the selected row is marked only then.
     */
    public BaseListAdapter getActionsView() {
        return getListAdapter();
    }

    /**
     * True when the context menu being handled was created for this fragment's list.
     */
    public boolean isActive() {
        return contextMenuFragment == this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        if (list instanceof ListView) {
            registerForContextMenu(list);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null && getActivity() instanceof TocHost
                && ((TocHost) getActivity()).canHandleListFragment(this)) {
            onSelectionRequested();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        contextMenuFragment = this;
    }

    @Override
    public void onDestroyView() {
        if (contextMenuFragment == this) {
            contextMenuFragment = null;
        }
        super.onDestroyView();
    }
}
