package com.fenlerel.msdict.engine.data;

import java.util.ArrayList;

/**
 * One node of the bookmark tree. A node with a URL is a bookmark; a node without one (null) is a
 * folder. The root is a folder with no parent.
 */
public class BookmarkNode
{
    private String name;
    private String url;
    private BookmarkNode parent = null;
    private final ArrayList<BookmarkNode> children;

    /**
     * childCount only sizes the child list; children are added with addChild.
     */
    public BookmarkNode(String name, String url, int childCount)
    {
        this.name = name;
        this.url = url;
        this.children = new ArrayList<BookmarkNode>(childCount);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUrl()
    {
        return url;
    }

    public BookmarkNode getParent()
    {
        return parent;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public BookmarkNode getChild(int index)
    {
        return children.get(index);
    }

    /**
     * The child at index if it is a folder, else null.
     */
    public BookmarkNode getFolder(int index)
    {
        BookmarkNode child = children.get(index);
        return child.url == null ? child : null;
    }

    /**
     * The name of the child at index.
     */
    public String getTitle(int index)
    {
        return children.get(index).name;
    }

    /**
     * The URL of the child at index; null for a folder.
     */
    public String getUri(int index)
    {
        return children.get(index).url;
    }

    /**
     * Inserts node at index, or appends it when index is -1.
     */
    public void addChild(BookmarkNode node, int index)
    {
        if (index < 0)
            children.add(node);
        else
            children.add(index, node);
        node.parent = this;
    }

    /**
     * Appends a new child; a null url makes it a folder.
     */
    public void addChild(String name, String url)
    {
        addChild(new BookmarkNode(name, url, 0), -1);
    }

    public void remove(int index)
    {
        children.remove(index).parent = null;
    }

    /**
     * Detaches this node from its parent.
     */
    public void remove()
    {
        parent.children.remove(this);
        parent = null;
    }

    public void clear()
    {
        for (BookmarkNode child : children)
            child.parent = null;
        children.clear();
    }

    /**
     * The first node, depth first from this one, whose URL equals url; null if there is none.
     */
    public BookmarkNode find(String url)
    {
        if (url.equals(this.url))
            return this;
        for (BookmarkNode child : children)
        {
            BookmarkNode found = child.find(url);
            if (found != null)
                return found;
        }
        return null;
    }
}
