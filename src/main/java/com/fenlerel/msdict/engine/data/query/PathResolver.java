package com.fenlerel.msdict.engine.data.query;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Reads the query part of a dictionary URL (what QueryBuilder writes, without the '?'): tokens
 * split on '&', each {@code key=value} or bare.
 *
 * Types (shared with DictionaryLink):
 * <ul>
 * <li>1 special: {@code special&locate&idx=<toc path>}, the TOC section at that path ("0" is the
 * root); getPath() is the TOC path.</li>
 * <li>2 entry by position: {@code idx=<n>}; getIndex() is n.</li>
 * <li>3 entry by word: {@code txt=<word>}; getWord() is the decoded word.</li>
 * <li>4 content or category search: {@code find=<value>}; getWord() is the decoded value.</li>
 * <li>5 resource: {@code txt=<name>&data}, the named image or sound of the dictionary;
 * getWord() is the name.</li>
 * <li>0 anything else.</li>
 * </ul>
 */
public class PathResolver {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_SPECIAL = 1;
    public static final int TYPE_ENTRY = 2;
    public static final int TYPE_WORD = 3;
    public static final int TYPE_FIND = 4;
    public static final int TYPE_RESOURCE = 5;

    private int type = TYPE_UNKNOWN;
    private int index = -1;
    private String path;
    private String word;
    private boolean locate;

    private PathResolver() {
    }

    /**
     * Null for a null query, otherwise a resolver (type 0 when the query is not understood).
     */
    public static PathResolver resolve(String query) {
        if (query == null)
            return null;
        PathResolver r = new PathResolver();
        boolean special = false;
        boolean data = false;
        String idx = null;
        String txt = null;
        String find = null;
        for (StringTokenizer st = new StringTokenizer(query, "&"); st.hasMoreTokens();) {
            String token = st.nextToken();
            int eq = token.indexOf('=');
            String key = eq < 0 ? token : token.substring(0, eq);
            String value = eq < 0 ? null : token.substring(eq + 1);
            if (key.equals("special"))
                special = true;
            else if (key.equals("locate"))
                r.locate = true;
            else if (key.equals("data"))
                data = true;
            else if (key.equals("idx"))
                idx = value;
            else if (key.equals("txt"))
                txt = value;
            else if (key.equals("find"))
                find = value;
        }
        if (idx != null) {
            r.path = decode(idx);
            try {
                r.index = Integer.parseInt(r.path);
            } catch (NumberFormatException e) {
                r.index = -1;
            }
        }
        if (special) {
            r.type = TYPE_SPECIAL;
        } else if (txt != null) {
            r.word = decode(txt);
            r.type = data ? TYPE_RESOURCE : TYPE_WORD;
        } else if (find != null) {
            r.word = decode(find);
            r.type = TYPE_FIND;
        } else if (idx != null && r.index >= 0) {
            r.type = TYPE_ENTRY;
        }
        return r;
    }

    public int getType() {
        return type;
    }

    /**
     * The entry position of {@code idx=<n>}, -1 when there is none or it is not a number.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The raw {@code idx} value (decoded): a TOC path for a special query.
     */
    public String getPath() {
        return path;
    }

    public String getWord() {
        return word;
    }

    boolean isLocate() {
        return locate;
    }

    /**
     * A link that names its dictionary: it has a scheme, starts with "//", or has text before its
     * '?' or '#'.
     */
    public static boolean isAbsoluteLink(String url) {
        if (url == null || url.length() == 0)
            return false;
        return url.charAt(0) != '?' && url.charAt(0) != '#';
    }

    /**
     * A link into the current dictionary ("?query") or the current entry ("#anchor").
     */
    public static boolean isRelativeLink(String url) {
        return url != null && url.length() > 0 && (url.charAt(0) == '?' || url.charAt(0) == '#');
    }

    /**
     * A link to a named resource that is not a sound (an image).
     */
    public static boolean isResourceUrl(String url) {
        PathResolver r = resolve(queryOf(url));
        return r != null && r.type == TYPE_RESOURCE && !isSoundName(r.word);
    }

    /**
     * A link to a named sound resource (Speex, ".spx").
     */
    public static boolean isSoundUrl(String url) {
        PathResolver r = resolve(queryOf(url));
        return r != null && r.type == TYPE_RESOURCE && isSoundName(r.word);
    }

    static boolean isSoundName(String name) {
        return name != null && (name.toLowerCase().endsWith(".spx") || name.toLowerCase().endsWith(".ogg"));
    }

    // The text between the first '?' and the next '#', null without a '?'.
    static String queryOf(String url) {
        if (url == null)
            return null;
        int q = url.indexOf('?');
        int f = url.indexOf('#');
        if (q < 0 || (f >= 0 && f < q))
            return null;
        return f < 0 ? url.substring(q + 1) : url.substring(q + 1, f);
    }

    static String decode(String s) {
        try {
            return QueryParser.normalizeWord(s);
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
