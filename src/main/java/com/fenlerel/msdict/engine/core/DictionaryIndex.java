package com.fenlerel.msdict.engine.core;

/**
 * The headword index of one dictionary: its entries in headword order, each with its headword,
 * its search key (the headword folded by KeyMatcher.normalize) and the category it is filed
 * under ("" for none).
 */
public class DictionaryIndex {
    private final String language;
    private final String[] titles;
    private final String[] keys;
    private final String[] categories;

    public DictionaryIndex(String language, String[] titles, String[] keys, String[] categories) {
        this.language = language;
        this.titles = titles;
        this.keys = keys;
        this.categories = categories;
    }

    public int getCount() {
        return titles.length;
    }

    /**
     * The headword of entry i, null outside the index.
     */
    public String getTitle(int i) {
        return i >= 0 && i < titles.length ? titles[i] : null;
    }

    /**
     * The category of entry i ("" for none), null outside the index.
     */
    public String getCategory(int i) {
        return i >= 0 && i < categories.length ? categories[i] : null;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The first entry whose key is not before the word (compared folded): the best match while
     * typing. getCount() when every key is before it.
     */
    public int find(String word) {
        String k = KeyMatcher.normalize(word, language);
        int lo = 0;
        int hi = keys.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (keys[mid].compareTo(k) < 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    /**
     * The number of entries from position whose key equals the word (compared folded).
     */
    public int countExact(int position, String word) {
        String k = KeyMatcher.normalize(word, language);
        int n = 0;
        while (position + n < keys.length && keys[position + n].equals(k))
            n++;
        return n;
    }

    /**
     * True when entry i is filed under the category (names compared ignoring case).
     */
    public boolean isInCategory(int i, String category) {
        return i >= 0 && i < categories.length && categories[i].equalsIgnoreCase(category);
    }
}
