package com.fenlerel.msdict.engine.model;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.msdict.engine.data.query.PathResolver;

import java.util.ArrayList;

/**
 * One level of a dictionary's table of contents, read from the TOC article that
 * DictionaryManager delivers for {@code special&locate&idx=0}. In that article each item is a
 * block (type 12) whose first child is a link (type 7): {@code ?special&locate&idx=<section path>}
 * for a section, whose sub-items follow as nested blocks, or {@code ?idx=<entry>} for an entry.
 * getPath(i) is the section path, or the entry position for an entry.
 */
public class TocNode {
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> paths = new ArrayList<String>();
    private final ArrayList<TocNode> children = new ArrayList<TocNode>();

    public TocNode(ArticleContent content) {
        if (content == null)
            return;
        for (ArticleContent item = content.getChild(); item != null; item = item.getNext()) {
            ArticleContent link = item.getChild();
            while (link != null && link.getType() != 7)
                link = link.getNext();
            if (link == null || link.getAttribute(1) == null)
                continue;
            String href = link.getAttribute(1);
            int q = href.indexOf('?');
            PathResolver r = PathResolver.resolve(q < 0 ? null : href.substring(q + 1));
            if (r == null)
                continue;
            names.add(textOf(link));
            if (r.getType() == PathResolver.TYPE_SPECIAL) {
                paths.add(r.getPath());
                children.add(new TocNode(item));
            } else {
                paths.add(String.valueOf(r.getIndex()));
                children.add(null);
            }
        }
    }

    private static String textOf(ArticleContent node) {
        StringBuilder sb = new StringBuilder();
        appendText(node, sb);
        return sb.toString();
    }

    private static void appendText(ArticleContent node, StringBuilder sb) {
        if (node.getType() == 1 && node.getText() != null)
            sb.append(node.getText());
        for (ArticleContent c = node.getChild(); c != null; c = c.getNext())
            appendText(c, sb);
    }

    public int getCount() {
        return names.size();
    }

    public String getName(int i) {
        return names.get(i);
    }

    public String getPath(int i) {
        return paths.get(i);
    }

    /**
     * True for a section (even an empty one), false for an entry.
     */
    public boolean hasChildren(int i) {
        return children.get(i) != null;
    }

    public TocNode getChild(int i) {
        return children.get(i);
    }
}
