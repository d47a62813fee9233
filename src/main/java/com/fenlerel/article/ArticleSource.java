package com.fenlerel.article;

/**
 * Supplies the items (images) that an article names. getPage may return null, or a page that is
 * not loaded yet; the layout is redone when it has loaded.
 */
public interface ArticleSource {
    ArticlePage getPage(String name);
}
