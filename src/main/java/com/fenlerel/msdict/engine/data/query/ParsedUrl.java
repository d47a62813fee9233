package com.fenlerel.msdict.engine.data.query;

/**
 * A dictionary URL split into its parts: {@code [scheme:][//]<host>[?<path>][#<fragment>]}.
 * For {@code msdict:engdeu?idx=5#sense2} the scheme is "msdict", the host is the dictionary path
 * "engdeu", the path is the query "idx=5" (what PathResolver reads) and the fragment "sense2".
 * A part that is missing is null. toString() puts the parts back together.
 */
public class ParsedUrl {
    private String scheme;
    private String slashes = "";
    private String host;
    private String path;
    private String fragment;

    private ParsedUrl() {
    }

    public static ParsedUrl parse(String url) {
        ParsedUrl u = new ParsedUrl();
        if (url == null)
            return u;
        String rest = url;
        int colon = schemeEnd(rest);
        if (colon > 0) {
            u.scheme = rest.substring(0, colon);
            rest = rest.substring(colon + 1);
        }
        int s = 0;
        while (s < rest.length() && rest.charAt(s) == '/')
            s++;
        u.slashes = rest.substring(0, s);
        rest = rest.substring(s);
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            u.fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        int q = rest.indexOf('?');
        if (q >= 0) {
            u.path = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        if (rest.length() > 0)
            u.host = rest;
        return u;
    }

    /**
     * Resolves url against base: a URL with a scheme or a host stands alone (a missing scheme is
     * taken from base); "?query" keeps base's scheme and host; "#anchor" keeps all of base but
     * the fragment; an empty url is base without its fragment.
     */
    public static ParsedUrl parse(ParsedUrl base, String url) {
        ParsedUrl u = parse(url);
        if (base == null || u.scheme != null)
            return u;
        u.scheme = base.scheme;
        if (u.host != null)
            return u;
        u.slashes = base.slashes;
        u.host = base.host;
        if (u.path != null)
            return u;
        u.path = base.path;
        return u;
    }

    // Index of the ':' ending a scheme (a letter, then letters, digits, '+', '-', '.'), else -1.
    private static int schemeEnd(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':')
                return i;
            boolean ok = Character.isLetter(c) && c < 128
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!ok)
                return -1;
        }
        return -1;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * The dictionary part (the text before '?'), without scheme and leading slashes.
     */
    public String getHost() {
        return host;
    }

    /**
     * The query after '?', without the fragment.
     */
    public String getPath() {
        return path;
    }

    public String getFragment() {
        return fragment;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null)
            sb.append(scheme).append(':');
        sb.append(slashes);
        if (host != null)
            sb.append(host);
        if (path != null)
            sb.append('?').append(path);
        if (fragment != null)
            sb.append('#').append(fragment);
        return sb.toString();
    }
}
