package com.fenlerel.msdict.engine.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Language-aware matching of headwords. Titles and queries are compared folded: lower case in the
 * dictionary's language, accents dropped, runs of spaces made one.
 */
public class KeyMatcher {

    /**
     * Folds a headword or a query for comparison: "Café  au lait" gives "cafe au lait".
     */
    public static String normalize(String s, String language) {
        if (s == null)
            return "";
        Locale locale = language == null ? Locale.ROOT : new Locale(language);
        String d = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(d.length());
        boolean space = false;
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK)
                continue;
            if (Character.isWhitespace(c)) {
                space = sb.length() > 0;
                continue;
            }
            if (space)
                sb.append(' ');
            space = false;
            sb.append(c);
        }
        return sb.toString().toLowerCase(locale);
    }

    /**
     * True when the title matches the query. A query with '?' (one character) or '*' (any run)
     * is a wildcard pattern over the whole title. Otherwise it is a keyword query: each of its
     * words must begin a word of the title ("mor" and "good mor" match "good morning"). The
     * language is the index's when null is given.
     */
    public static boolean matches(String title, String query, DictionaryIndex index, String language) {
        if (title == null || query == null)
            return false;
        if (language == null && index != null)
            language = index.getLanguage();
        String t = normalize(title, language);
        String q = normalize(query, language);
        if (q.indexOf('?') >= 0 || q.indexOf('*') >= 0)
            return wildcard(t, 0, q, 0);
        String[] titleWords = words(t);
        for (String w : words(q)) {
            boolean found = false;
            for (String tw : titleWords) {
                if (tw.startsWith(w)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    private static String[] words(String s) {
        ArrayList<String> list = new ArrayList<String>();
        int start = -1;
        for (int i = 0; i <= s.length(); i++) {
            boolean letter = i < s.length() && (Character.isLetterOrDigit(s.charAt(i))
                    || s.charAt(i) == '?' || s.charAt(i) == '*');
            if (letter && start < 0)
                start = i;
            else if (!letter && start >= 0) {
                list.add(s.substring(start, i));
                start = -1;
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private static boolean wildcard(String t, int ti, String p, int pi) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                for (int k = ti; k <= t.length(); k++)
                    if (wildcard(t, k, p, pi + 1))
                        return true;
                return false;
            }
            if (ti >= t.length() || (c != '?' && c != t.charAt(ti)))
                return false;
            ti++;
            pi++;
        }
        return ti == t.length();
    }
}
