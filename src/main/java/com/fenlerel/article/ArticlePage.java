package com.fenlerel.article;

/**
 * A sized item placed in an article, such as an image. The layout reserves getWidth() by
 * getHeight() pixels for it; the item drawer paints it.
 */
public interface ArticlePage {
    int getWidth();

    int getHeight();
}
