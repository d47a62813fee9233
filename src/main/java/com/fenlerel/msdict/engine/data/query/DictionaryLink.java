package com.fenlerel.msdict.engine.data.query;

/**
 * What a dictionary link points at, read from the query part of its URL. The type is
 * PathResolver's (1 special, 2 entry by position, 3 entry by word, 4 search, 5 resource). The
 * subtype: for a special link 0 when it locates a TOC section ({@code special&locate&idx=}),
 * 1 otherwise; for a resource 1 an image, 2 a sound; 0 for the rest.
 */
public class DictionaryLink {
    private final int type;
    private final int subType;

    private DictionaryLink(int type, int subType) {
        this.type = type;
        this.subType = subType;
    }

    /**
     * Null when the query is null or not a dictionary link.
     */
    public static DictionaryLink fromPath(String path) {
        PathResolver r = PathResolver.resolve(path);
        if (r == null || r.getType() == PathResolver.TYPE_UNKNOWN)
            return null;
        int subType = 0;
        if (r.getType() == PathResolver.TYPE_SPECIAL)
            subType = r.isLocate() ? 0 : 1;
        else if (r.getType() == PathResolver.TYPE_RESOURCE)
            subType = PathResolver.isSoundName(r.getWord()) ? 2 : 1;
        return new DictionaryLink(r.getType(), subType);
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }
}
