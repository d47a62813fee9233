package com.fenlerel.msdict.engine.data.query;

import java.io.UnsupportedEncodingException;

/**
 * Writes the query part of a dictionary URL, the text after '?' in
 * {@code [msdict:]<dictionary path>?<query>[#anchor]}. toString() gives the query without the '?'.
 *
 * Types:
 * <ul>
 * <li>1, by position: {@code idx=<position>}; with a TOC path instead of a position,
 * {@code idx=<path>} when the entry is displayed directly, {@code special&locate&idx=<path>} when
 * it is a section listed as a TOC (direct display 0).</li>
 * <li>2, by word: {@code txt=<word>}.</li>
 * <li>3, by content or category: {@code find=<value>}.</li>
 * </ul>
 * Words are percent-encoded as android.net.Uri.encode does (UTF-8; letters, digits and
 * {@code _-!.~'()*} stay as they are), so QueryParser.normalizeWord reverses it.
 */
public class QueryBuilder {
    private byte type = 0;
    private String word;
    private int position = -1;
    private String path;
    private byte directDisplay = 1;

    public void setType(byte type) {
        this.type = type;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDirectDisplay(byte directDisplay) {
        this.directDisplay = directDisplay;
    }

    @Override
    public String toString() {
        switch (type) {
        case 1:
            if (position >= 0)
                return "idx=" + position;
            if (directDisplay == 0)
                return "special&locate&idx=" + encode(path);
            return "idx=" + encode(path);
        case 2:
            return "txt=" + encode(word);
        case 3:
            return "find=" + encode(word);
        default:
            return "";
        }
    }

    static String encode(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (byte b : bytes) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "_-!.~'()*".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
