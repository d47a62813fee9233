package com.fenlerel.article;

import java.util.HashMap;

/**
 * One node of an article tree. Types: 0 root, 1 text, 2 line break, 3 styled span, 5 image
 * (attribute 2 = source name), 6 anchor (attribute 1 = name), 7 link (attribute 1 = href),
 * 12 block. Attribute 3 on any node is the language path of the text below it.
 */
public class ArticleContent {
    private final int type;
    private String text;
    private StyleAttributes style;
    private HashMap<Integer, String> attributes;

    private ArticleContent parent;
    private ArticleContent firstChild;
    private ArticleContent lastChild;
    private ArticleContent nextSibling;

    private ArticleContent(int type) {
        this.type = type;
    }

    public static ArticleContent create(int type) {
        return new ArticleContent(type);
    }

    // Appends a new node as the last child and returns it.
    public ArticleContent addChild(int type) {
        ArticleContent child = new ArticleContent(type);
        child.parent = this;
        if (lastChild == null)
            firstChild = child;
        else
            lastChild.nextSibling = child;
        lastChild = child;
        return child;
    }

    public int getType() {
        return type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setStyle(StyleAttributes style) {
        this.style = style;
    }

    public StyleAttributes getStyle() {
        return style;
    }

    public void setAttribute(int key, String value) {
        if (attributes == null)
            attributes = new HashMap<Integer, String>();
        attributes.put(key, value);
    }

    public String getAttribute(int key) {
        return attributes == null ? null : attributes.get(key);
    }

    public ArticleContent getChild() {
        return firstChild;
    }

    public ArticleContent getNext() {
        return nextSibling;
    }

    public ArticleContent getParent() {
        return parent;
    }

    // The node after this one in document order: the first child, else the next sibling of this
    // node or of the nearest ancestor that has one. Null at the end of the tree.
    public ArticleContent next() {
        if (firstChild != null)
            return firstChild;
        for (ArticleContent p = this; p != null; p = p.parent) {
            if (p.nextSibling != null)
                return p.nextSibling;
        }
        return null;
    }
}
