/*
 * Holds the metadata of one downloadable dictionary and derives two things from its URLs during
 * construction. A missing index URL, or a missing alternate data URL, is rebuilt from a known
 * download-script prefix, and the download URL is turned into a dot-separated path string. Both
 * constructors go through initialize, so every instance gets the same derivation. Only the second
 * constructor sets the file format, which otherwise stays 0. After construction the values are
 * read only through the getters.
 */
package com.fenlerel.msdict.viewer;

// Description of a dictionary,
// used by dowloading, getting dictionary info,
public class DictionaryInfo {
    public DictionaryInfo(String name, String description, int size, int version, String url,
                          String copyright, String indexUrl, String altIndexUrl, String altDataUrl, boolean requiresPremium
    ) {
        initialize(name, description, size, version, url, copyright, indexUrl, altIndexUrl, altDataUrl, requiresPremium);
    }

    public DictionaryInfo(String name, String description, int size, int version, String url,
                          String copyright, String indexUrl, String altIndexUrl, String altDataUrl, boolean requiresPremium,
                          int format
    ) {
        // format is assigned after initialize, which never touches it.
        initialize(name, description, size, version, url, copyright, indexUrl, altIndexUrl, altDataUrl, requiresPremium);
        this.format = format;
    }

    public String getName() {
        return name;
    }

    protected String url;
    protected String path;
    protected String name;
    protected String description;
    protected String copyright;
    protected int size;
    protected int version;
    protected int format;
    protected String indexUrl;
    protected String altIndexUrl;
    protected String altDataUrl;

    /**
     * The initializer is always overwritten by initialize, since both constructors call it.
     */
    protected boolean premiumOnly = false;

    void initialize(String name, String description, int size, int version, String url,
                    String copyright, String indexUrl, String altIndexUrl, String altDataUrl, boolean premiumOnly
    ) {
        this.url = url;
        this.name = name;
        this.description = description;
        this.size = size;
        this.version = version;
        this.copyright = copyright;
        this.indexUrl = indexUrl;

        // Only when no index URL was passed: if url starts with the download-script prefix, the
        // index URL keeps the part after that prefix and puts it under the dicts folder prefix;
        // any other url leaves indexUrl null.
        if (this.indexUrl == null) {
            if (this.url.startsWith("http://files.dictionary.example/cgi-bin/pdb?file=")) {
                this.indexUrl = "http://files.dictionary.example/dicts/" +
                        this.url.substring("http://files.dictionary.example/cgi-bin/pdb?file=".length());
            }
        }

        this.altIndexUrl = altIndexUrl;

        this.altDataUrl = altDataUrl;

        // The alternate data URL is derived the same way, but from altIndexUrl, and only when an
        // alternate index exists and no data URL was passed.
        if (this.altIndexUrl != null && this.altDataUrl == null) {
            if (this.altIndexUrl.startsWith("http://files.dictionary.example/cgi-bin/pdb?file=")) {
                this.altDataUrl = "http://files.dictionary.example/dicts/" +
                        this.altIndexUrl.substring("http://files.dictionary.example/cgi-bin/pdb?file=".length());
            }
        }

        this.premiumOnly = premiumOnly;

        int pos = url.indexOf(":");
        if (pos >= 0) {
            while (url.charAt(++pos) == '/') {
                ;
            }
            path = url.substring(pos);
        } else
            path = url;
        // Each '/', '?' and ':' becomes '.', so "b/c?d" ends as "b.c.d".
        path = path.replace('/', '.');
        path = path.replace('?', '.');
        path = path.replace(':', '.');
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    // Version of the dictionary file format.
    public int getFormat() {
        return format;
    }

    public String getIndexUrl() {
        return indexUrl;
    }

    public String getAltIndexUrl() {
        return altIndexUrl;
    }

    public String getAltDataUrl() {
        return altDataUrl;
    }

    public boolean requiresPremium() {
        return premiumOnly;
    }
}
