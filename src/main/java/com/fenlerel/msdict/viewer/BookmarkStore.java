package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.engine.data.BookmarkNode;

/**
 * The bookmark tree is loaded once and cached statically. Nodes are stored flat under keys
 * prefixed by their child-index path, each index followed by '/', e.g. child 2 of child 0 uses
 * "0/2/title", "0/2/url" and "0/2/numChilds".
 */
public class BookmarkStore
{
    private static BookmarkNode instance = null;

    public static BookmarkNode getBookmarks(Context ctx)
    {
        if(instance != null)
            return instance;

        SharedPreferences prefs = MSDictApp.getPreferences(ctx);
        instance = loadBookmarks(prefs);

        // An empty root title is replaced by the localized bookmarks title.
        if(instance.getName().length() == 0)
            instance.setName(ctx.getResources().getString(R.string.bookmarks_title));

        return instance;
    }

    public static BookmarkNode loadBookmarks(SharedPreferences prefs)
    {
        return loadBookmarkNode(prefs, "");
    }

    private static BookmarkNode loadBookmarkNode(SharedPreferences prefs, String prefix)
    {
        String title = prefs.getString(prefix + "title", "");
        String url = prefs.getString(prefix + "url", null);
        // An empty stored URL is read as null.
        if(url != null && url.length() == 0)
            url = null;
        int childCount = prefs.getInt(prefix + "numChilds", 0);

        // Bookmarks saved before each index was followed by '/' have keys such as "02title"; they
        // are read as they were written, and the next save writes them in the current form.
        String separator = prefs.contains(prefix + "0title") ? "" : "/";
        BookmarkNode result = new BookmarkNode(title, url, childCount);
        for(int i = 0; i < childCount; i++)
            result.addChild(loadBookmarkNode(prefs, prefix + i + separator), -1);

        return result;

    }

    private static void saveBookmarkNode(SharedPreferences.Editor e, BookmarkNode n, String prefix)
    {
        e.putString(prefix + "title", n.getName());
        e.putString(prefix + "url", n.getUrl());
        e.putInt(prefix + "numChilds", n.getChildCount());
        for(int i = 0; i < n.getChildCount(); i++)
            saveBookmarkNode(e, n.getChild(i), prefix + i + "/");
    }

    public static boolean saveBookmarks(SharedPreferences prefs, BookmarkNode root)
    {
        // Removing the bookmark keys first leaves no stale entries of deleted nodes; the other keys
        // of this preferences file (history, settings) are kept. commit() writes synchronously and
        // returns whether it succeeded.
        SharedPreferences.Editor e = prefs.edit();
        for(String key : prefs.getAll().keySet())
            if(key.matches("[0-9/]*(title|url|numChilds)"))
                e.remove(key);
        saveBookmarkNode(e, root, "");

        return e.commit();
    }

    public static void persistBookmarks(Context ctx)
    {
        // Nothing is written until the bookmarks have been loaded.
        if(instance == null)
            return;

        SharedPreferences prefs = MSDictApp.getPreferences(ctx);
        saveBookmarks(prefs, instance);
    }

}
