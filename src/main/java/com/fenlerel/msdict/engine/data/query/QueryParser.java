package com.fenlerel.msdict.engine.data.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads a query that QueryBuilder wrote and tells its QueryBuilder type: 1 by position or TOC
 * path ({@code idx=}, {@code special&locate&idx=}), 2 by word or resource name ({@code txt=}),
 * 3 by content or category ({@code find=}).
 */
public class QueryParser {
    private int type = 0;

    /**
     * False when the query is none of the three kinds.
     */
    public boolean parse(String query) {
        PathResolver r = PathResolver.resolve(query);
        type = 0;
        if (r != null) {
            switch (r.getType()) {
            case PathResolver.TYPE_SPECIAL:
            case PathResolver.TYPE_ENTRY:
                type = 1;
                break;
            case PathResolver.TYPE_WORD:
            case PathResolver.TYPE_RESOURCE:
                type = 2;
                break;
            case PathResolver.TYPE_FIND:
                type = 3;
                break;
            }
        }
        return type != 0;
    }

    public int getType() {
        return type;
    }

    /**
     * Undoes the percent-encoding of a word or an anchor ("good%20morning" gives "good morning").
     * A '+' stays a '+'.
     */
    public static String normalizeWord(String word) throws UnsupportedEncodingException {
        if (word == null)
            return null;
        return URLDecoder.decode(word.replace("+", "%2B"), "UTF-8");
    }
}
