/*
 * Keeps a process-wide list of recently viewed entries, newest first, each a URI with its display
 * text and capped at 50. The first getInstance call loads the list from preferences, and save
 * writes it back. The selection index tracks one entry and is cleared by add.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class RecentList {

    public class Entry {
        protected String uri;
        protected String displayText;

        public Entry(String uri, String displayText) {
            this.uri = uri;
            this.displayText = displayText;
        }

        public String getUri() {
            return uri;
        }

        public String getDisplayText() {
            return displayText;
        }
    }

    /**
     * Shared by all callers; getInstance creates it once.
     */
    protected static RecentList instance = null;

    public static RecentList getInstance(Context ctx) {
        if (instance == null) {
            instance = new RecentList();
            RecentList list = instance;

            SharedPreferences prefs = MSDictApp.getPreferences(ctx);

            int size = prefs.getInt("size", 0);
            // Loads from the highest saved index down, because add puts each entry at the front.
            // Keys 0, 1, 2 are added as 2, 1, 0 and end up in the order 0, 1, 2. Loading stops at
            // the first missing key.
            for (int i = size - 1; i >= 0; i--) {
                String uri = prefs.getString(i + "URI", null);
                if (uri == null) {
                    break;
                }

                String displayText = prefs
                        .getString(i + "displayText", null);
                if (displayText == null) {
                    break;
                }

                list.add(uri, displayText);
            }
        }

        return instance;
    }

    List<Entry> entries = new ArrayList<Entry>();

    int selectedIndex = -1;

    public RecentList() {
        super();
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * Index of the first entry with this URI, or -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getUri().equals(uri)) {
                return i;
            }
        }

        return -1;
    }

    public void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    /**
     * A URI already present moves to the front with the new text and clears the selection, unless
     * it is the selected entry, which is left unchanged. New entries go to the front, and the
     * oldest entries beyond 50 are dropped from the end.
     */
    public void add(String uri, String displayText) {
        int idx = indexOfUri(uri);
        if (idx >= 0) {
            if (idx == this.selectedIndex) {
                // the entry is the currently selected one
                return;
            }

            // update existing item from the item list by moving it to the
            // beginning of the list
            entries.remove(idx);
        }

        this.selectedIndex = -1;
        Entry item = new Entry(uri, displayText);
        entries.add(0, item);

        // keep at most 50 entries
        while (entries.size() > 50) {
            entries.remove(entries.size() - 1);
        }
    }

    public Entry get(int idx) {
        return entries.get(idx);
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Writes entry i under the keys i + "URI" and i + "displayText", plus the count. Keys beyond
     * the count from an older, longer save remain but are never read.
     */
    public void save(Context ctx) {
        SharedPreferences.Editor editor = MSDictApp.getPreferences(ctx).edit();

        int size = entries.size();
        editor.putInt("size", entries.size());
        for (int i = size - 1; i >= 0; i--) {
            RecentList.Entry item = get(i);
            editor.putString(i + "URI", item.getUri());
            editor.putString(i + "displayText", item.getDisplayText());
        }

        editor.commit();
    }

    public void remove(int idx) {
        this.entries.remove(idx);
        // The selection follows its entry, and goes with it.
        if (idx < selectedIndex)
            selectedIndex--;
        else if (idx == selectedIndex)
            selectedIndex = -1;
    }
}
