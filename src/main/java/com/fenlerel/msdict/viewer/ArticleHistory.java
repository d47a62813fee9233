/*
 * Keeps a back stack of visited article URLs, each with a saved scroll position, plus the index of
 * the current entry. Pushing a URL drops every entry after the current one, while goBack only
 * moves the index.
 */
package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

class ArticleHistory
{
    class HistoryEntry
    {
        String url;
        int position = 0;
    }

    ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
    /**
     * Stays -1 while the list is empty, so the getCurrent and setCurrent methods need at least one
     * push first.
     */
    int currentIndex = -1;

    public String getUrl(int index)
    {
        return entries.get(index).url;
    }

    public void removeForwardEntries()
    {
        int i = currentIndex + 1;
        while(entries.size() > i)
            entries.remove(i);
    }

    public void pushUrl(String url)
    {
        // The size check short-circuits, so getCurrentUrl is never read at index -1. A URL equal
        // to the current one, null included, adds nothing.
        if (entries.size() <= 0 || (url != null ? !url.equals(getCurrentUrl()) : getCurrentUrl() != null))
        {
            // E.g. with [A,B,C] and index 0, pushing D sets index 1, removes B and C, then appends
            // D, giving [A,D].
            currentIndex++;

            // a new url is attempted
            // resize the stack
            while(entries.size() > currentIndex)
                entries.remove(currentIndex);

            HistoryEntry entry = new HistoryEntry();
            entry.url = url;
            entries.add(entry);
        }
    }

    public int getPosition(int i)
    {
        return entries.get(i).position;
    }

    public boolean canGoBack()
    {
        // The first entry has nothing before it, so going back needs index 1 or more.
        return currentIndex > 0;
    }

    public void goBack()
    {
        if(!canGoBack())
            throw new RuntimeException("OPSS");
        currentIndex--;
    }

    public void setCurrentPosition(int position)
    {
        entries.get(currentIndex).position = position;
    }

    public String getCurrentUrl()
    {
        return entries.get(currentIndex).url;
    }

    public int getCurrentPosition()
    {
        return entries.get(currentIndex).position;
    }

    public int size()
    {
        return entries.size();
    }

}
