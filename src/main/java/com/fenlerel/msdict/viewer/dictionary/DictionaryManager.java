package com.fenlerel.msdict.viewer.dictionary;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.article.StyleAttributes;
import com.fenlerel.msdict.engine.core.DictionaryIndex;
import com.fenlerel.msdict.engine.core.KeyMatcher;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.info.ProductInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The dictionaries of the app and the one that is current.
 *
 * The dictionaries offered are listed in the asset "dictionaries.xml". Each is one XML file,
 * "dictionaries/&lt;path&gt;.xml" in the assets, or the whole dictionary of the same format
 * installed at getDictionaryFile(path), which is used instead once it exists. A file holds a header
 * (name, vendor, languages, product ids, trial, registration, premium, ads, word of the day),
 * the categories, the entries in headword order (title, category and article markup), the table of
 * contents and named resources (images, Speex sounds) in base64.
 *
 * Requests are dictionary URLs {@code [msdict:]<dictionary>?<query>[#anchor]} (see
 * QueryBuilder, ParsedUrl, PathResolver). They are read on a worker thread; the callback's hooks
 * run on the UI thread. The dictionary a request names becomes the current one when its result
 * is delivered; without a dictionary part the current (else the selected) one is meant. The
 * result list, categories and header values are the current dictionary's.
 */
public class DictionaryManager {
    private static final String TAG = "MSDict.Dictionaries";

    private static DictionaryManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DictionaryManager");
            t.setDaemon(true);
            return t;
        }
    });
    private final HashMap<String, Dictionary> cache = new HashMap<String, Dictionary>();
    private DictionaryInfo[] dictionaries;
    private Dictionary current;
    private String currentWord;

    private DictionaryManager(Context context) {
        this.context = context;
    }

    /**
     * The manager of the application the context belongs to.
     */
    public static synchronized DictionaryManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new DictionaryManager(app);
        return instance;
    }

    /**
     * Receives the result of one request. Every hook runs on the UI thread, in this order:
     * onLoading; then for a word query onQueryWord, onWordIndex (the first entry not before the
     * word) and onMatchRange(0, number of entries with exactly that word); then one of
     * onArticleLoaded (an entry, a TOC section or a search result; for a search also onEntry
     * for each entry found and onBatch for each block of 1000 titles), onNotFound,
     * onResourceLoaded, or onError; then onLoaded; then, for load() but not for register(),
     * onFinished. A cancelled callback gets no further hook.
     */
    public static class DictionaryLoadCallback {
        private final String url;
        private DictionaryManager manager;
        private volatile boolean cancelled;
        private boolean registered;

        public DictionaryLoadCallback(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public DictionaryManager getManager() {
            return manager;
        }

        public Context getContext() {
            return manager == null ? null : manager.context;
        }

        public void onLoading() {
        }

        /**
         * The word asked for by a word query, decoded.
         */
        public void onQueryWord(String word) {
        }

        public void onWordIndex(int index) {
        }

        public void onMatchRange(long first, long count) {
        }

        /**
         * title: the entry's headword (the search text for a search, the dictionary's name for a
         * TOC section); url: the entry's own URL {@code <path>?idx=<n>[#anchor]}.
         */
        public void onArticleLoaded(String title, ArticleContent content, String url) {
        }

        /**
         * url: the request made absolute, {@code <path>?<query>[#anchor]}.
         */
        public void onNotFound(String url) {
        }

        /**
         * name: the request URL as given; type: 1 image, 2 Speex sound (Ogg).
         */
        public void onResourceLoaded(String name, int type, InputStream in) {
        }

        /**
         * Titles from start on may be read (through getTitleAt) for a search.
         */
        public void onBatch(int start) {
        }

        public void onEntry(String url) {
        }

        /**
         * A registered request made another dictionary current, so the result list changed.
         */
        public void onChanged() {
        }

        public void onError(Throwable t) {
            Log.w(TAG, "Cannot load " + url, t);
        }

        public void onLoaded() {
        }

        public void onFinished() {
        }
    }

    /*
     * Dictionaries offered
     */

    /**
     * All dictionaries the app offers, in the order of the list; empty when there is none.
     */
    public synchronized DictionaryInfo[] getDictionaries() {
        if (dictionaries == null) {
            try {
                dictionaries = readList();
            } catch (Exception e) {
                Log.e(TAG, "Cannot read the dictionary list", e);
                dictionaries = new DictionaryInfo[0];
            }
        }
        return dictionaries;
    }

    public boolean hasDictionaries() {
        return getDictionaries().length > 0;
    }

    /**
     * The dictionary with this name (ignoring case), or whose path or URL is path; null if none.
     */
    public DictionaryInfo findDictionary(String name, String path) {
        for (DictionaryInfo di : getDictionaries()) {
            if (name != null && name.equalsIgnoreCase(di.getName()))
                return di;
            if (path != null && (path.equals(di.getPath()) || path.equals(di.getUrl())))
                return di;
        }
        return null;
    }

    /**
     * The first dictionary that requires premium, null when none does.
     */
    public DictionaryInfo getPremiumDictionary() {
        for (DictionaryInfo di : getDictionaries())
            if (di.requiresPremium())
                return di;
        return null;
    }

    /**
     * True when the dictionary's file is there: in the assets or installed.
     */
    public boolean isInstalled(String path) {
        if (getDictionaryFile(path).exists())
            return true;
        try {
            String[] files = context.getAssets().list("dictionaries");
            return files != null && Arrays.asList(files).contains(path + ".xml");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Where the whole dictionary with this path is installed; once the file exists it is read
     * instead of the asset (call clearCache after writing it).
     */
    public File getDictionaryFile(String path) {
        return new File(new File(context.getFilesDir(), "dictionaries"), path + ".xml");
    }

    /**
     * 0 when whole dictionaries can be installed, 1 when there is no writable storage.
     */
    public int getStorageState() {
        File dir = context.getFilesDir();
        return dir != null && dir.isDirectory() && dir.canWrite() ? 0 : 1;
    }

    /**
     * Drops every dictionary read so far, so the next request reads the files again.
     */
    public static void clearCache(Context context) {
        DictionaryManager m = getInstance(context);
        synchronized (m.cache) {
            m.cache.clear();
        }
        m.current = null;
        m.currentWord = null;
    }

    /*
     * Loading
     */

    /**
     * True once a dictionary is current.
     */
    public boolean isLoaded() {
        return current != null;
    }

    /**
     * Reads the selected dictionary (preference "LastOpenDict", else the first one) on this
     * thread and makes it current.
     */
    public void load() {
        DictionaryInfo info = getSelectedInfo();
        if (info == null)
            return;
        try {
            current = get(info);
        } catch (Exception e) {
            Log.e(TAG, "Cannot load " + info.getPath(), e);
        }
    }

    /**
     * Reads the callback's URL on the worker thread. The hooks end with onLoaded and onFinished.
     */
    public void load(DictionaryLoadCallback callback) {
        submit(callback, false);
    }

    /**
     * Stops a load: the callback gets no further hook. Null is ignored.
     */
    public void cancelLoad(DictionaryLoadCallback callback) {
        if (callback != null)
            callback.cancelled = true;
    }

    /**
     * Requests the result list of the callback's dictionary (and runs the search in its query,
     * if any): the dictionary becomes current, onChanged tells when that changed the list, and
     * the hooks end with onLoaded.
     */
    public void register(DictionaryLoadCallback callback) {
        submit(callback, true);
    }

    /**
     * Withdraws a registered request: the callback gets no further hook. Null is ignored.
     */
    public void unregister(DictionaryLoadCallback callback) {
        if (callback != null)
            callback.cancelled = true;
    }

    /**
     * Reads every dictionary on the worker thread, then runs the task (task.run(this), which calls
     * its execute()) on the UI thread, also when a dictionary could not be read.
     */
    public void runTask(final MSDictApp.BaseTask task) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (DictionaryInfo di : getDictionaries()) {
                    try {
                        get(di);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot load " + di.getPath(), e);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.run(DictionaryManager.this);
                    }
                });
            }
        });
    }

    /**
     * Called by the main screen when it is created: starts reading the selected dictionary on
     * the worker thread, so that the first load is quick.
     */
    public void attach(Activity activity) {
        final DictionaryInfo info = getSelectedInfo();
        if (info == null)
            return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    get(info);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot load " + info.getPath(), e);
                }
            }
        });
    }

    private void submit(final DictionaryLoadCallback cb, boolean registered) {
        cb.manager = this;
        cb.cancelled = false;
        cb.registered = registered;
        final String base = current == null ? null : current.info.getPath();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cb.cancelled)
                    cb.onLoading();
            }
        });
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = process(cb.getUrl(), base);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(cb, result);
                    }
                });
            }
        });
    }

    /*
     * The current dictionary and its result list
     */

    /**
     * The path of the dictionary the user selected (preference "LastOpenDict", else the first
     * one), null when there is none.
     */
    public String getSelectedDictionary() {
        DictionaryInfo info = getSelectedInfo();
        return info == null ? null : info.getPath();
    }

    /**
     * The path (DictionaryInfo.getPath()) of the current dictionary, null before one is loaded.
     */
    public String getCurrentDictionaryId() {
        return current == null ? null : current.info.getPath();
    }

    public String getDictionaryName() {
        Dictionary d = data();
        if (d == null)
            return null;
        String name = d.header.get("name");
        return name != null ? name : d.info.getName();
    }

    /**
     * The language of the current dictionary's headwords (e.g. "en").
     */
    public String getLanguage() {
        Dictionary d = data();
        return d == null ? null : d.index.getLanguage();
    }

    /**
     * True when headwords and articles are in one language.
     */
    public boolean isMonolingual() {
        Dictionary d = data();
        if (d == null)
            return false;
        String target = d.header.get("language.target");
        return target == null || target.equals(d.header.get("language.source"));
    }

    /**
     * The number of entries of the current dictionary, 0 before one is loaded.
     */
    public int getResultCount() {
        return current == null ? 0 : current.index.getCount();
    }

    /**
     * The category of entry i, "" when it has none; null when there is no such entry.
     */
    public String getTitle(int i) {
        return current == null ? null : current.index.getCategory(i);
    }

    /**
     * The headword of entry i (the list's text, in list order), null when there is no such entry.
     */
    public String getTitleAt(int i) {
        return current == null ? null : current.index.getTitle(i);
    }

    public DictionaryIndex getRootNode() {
        return current == null ? null : current.index;
    }

    /**
     * The number of entries of a dictionary, read if needed; 0 when it cannot be read.
     */
    public int getEntryCount(String path) {
        DictionaryInfo info = findDictionary(null, path);
        if (info == null)
            return 0;
        try {
            return get(info).index.getCount();
        } catch (Exception e) {
            Log.e(TAG, "Cannot load " + path, e);
            return 0;
        }
    }

    public boolean hasCategories() {
        Dictionary d = data();
        return d != null && d.categories.size() > 0;
    }

    public int getCategoryCount() {
        Dictionary d = data();
        return d == null ? 0 : d.categories.size();
    }

    public String getCategoryName(int i) {
        return data().categories.get(i);
    }

    /**
     * True when the current dictionary has a table of contents.
     */
    public boolean hasContents() {
        Dictionary d = data();
        return d != null && d.toc != null && d.toc.children.size() > 0;
    }

    /**
     * The headword of the last article delivered, null before any.
     */
    public String getCurrentWord() {
        return currentWord;
    }

    /**
     * The headword of the entry an entry URL names ({@code [<path>]?idx=<n>} or
     * {@code [<path>]?txt=<word>}; without a path the current dictionary's), read on this thread;
     * null when there is no such entry.
     */
    public String lookupWordText(String url) {
        ParsedUrl pu = ParsedUrl.parse(url);
        DictionaryInfo info = pu.getHost() == null ? null : findDictionary(pu.getHost(), pu.getHost());
        PathResolver pr = PathResolver.resolve(pu.getPath());
        if (pr == null)
            return null;
        try {
            Dictionary d = info != null ? get(info) : data();
            if (d == null)
                return null;
            int i = pr.getIndex();
            if (pr.getType() == PathResolver.TYPE_WORD) {
                i = d.index.find(pr.getWord());
                if (d.index.countExact(i, pr.getWord()) == 0)
                    return null;
            } else if (pr.getType() != PathResolver.TYPE_ENTRY) {
                return null;
            }
            return d.index.getTitle(i);
        } catch (Exception e) {
            Log.e(TAG, "Cannot load " + url, e);
            return null;
        }
    }

    /*
     * Header values of the current dictionary
     */

    public String getVendor() {
        return header("vendor");
    }

    public int getProductId() {
        return number("product.id");
    }

    public int getSubProductId() {
        return number("product.sub");
    }

    /**
     * The product the dictionary is registered as when it differs from its product ids; null
     * when it does not.
     */
    public ProductInfo getProductInfo() {
        if (header("product-info.id") == null)
            return null;
        return new ProductInfo(number("product-info.id"), number("product-info.sub"));
    }

    /**
     * The trial length in days.
     */
    public int getTrialLength() {
        return number("trial.length");
    }

    public boolean isTrialPromoEnabled() {
        return flag("trial.promo");
    }

    /**
     * True when the dictionary cannot be used at all before it is registered (no trial).
     */
    public boolean requiresRegistration() {
        return flag("registration.required");
    }

    /**
     * True when the dictionary is licensed: a trial, then registration or purchase.
     */
    public boolean isLicensingEnabled() {
        return flag("registration.licensing");
    }

    /**
     * The name the dictionary is registered under.
     */
    public String getRegistrationName() {
        return header("registration.name");
    }

    /**
     * A registration key that comes with the dictionary, null when none does.
     */
    public String getLicenseKey() {
        return header("registration.key");
    }

    /**
     * True when buying premium unlocks content of this dictionary.
     */
    public boolean hasPremiumFeatures() {
        return flag("premium.features");
    }

    /**
     * True when the upgrade is offered as "go premium" rather than "get the full version".
     */
    public boolean isGoPremiumMode() {
        return flag("premium.go-premium");
    }

    /**
     * True when articles, sounds and premium-only dictionaries are locked until premium is bought.
     */
    public boolean isPremiumLocked() {
        return flag("premium.locked");
    }

    /**
     * True when bookmarks and history must be cleared once premium is unlocked.
     */
    public boolean shouldWipeCache() {
        return flag("premium.wipe-cache");
    }

    public boolean isAdFree() {
        return flag("ads.ad-free");
    }

    /**
     * The name of the dictionary's ads configuration, null when it shows no ads.
     */
    public String getAdsConfig() {
        return header("ads.config");
    }

    /**
     * The banner ad unit (an InMobi app id when isInMobiAds()).
     */
    public String getAdUnit() {
        return header("ads.banner");
    }

    public String getInterstitialAdId() {
        return header("ads.interstitial");
    }

    /**
     * The native ad unit shown under articles.
     */
    public String getNativeAd() {
        return header("ads.native");
    }

    /**
     * The AdMob native ad placement for ad notifications.
     */
    public String getAdmobPlacementId() {
        return header("ads.admob-placement");
    }

    public String getFacebookSiteId() {
        return header("ads.facebook-site");
    }

    public String getFacebookPlacementId() {
        return header("ads.facebook-placement");
    }

    public boolean isInMobiAds() {
        return flag("ads.inmobi");
    }

    public boolean isWotdEnabled() {
        return flag("word-of-the-day.enabled");
    }

    /**
     * The label of the word of the day, null for the app's own.
     */
    public String getWordOfTheDayTitle() {
        return header("word-of-the-day.title");
    }

    private Dictionary data() {
        if (current == null)
            load();
        return current;
    }

    private String header(String key) {
        Dictionary d = data();
        return d == null ? null : d.header.get(key);
    }

    private boolean flag(String key) {
        return "true".equalsIgnoreCase(header(key));
    }

    private int number(String key) {
        String v = header(key);
        if (v == null)
            return 0;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /*
     * Reading requests (worker thread) and delivering them (UI thread)
     */

    private static final int LIST = 0;
    private static final int ARTICLE = 1;
    private static final int NOT_FOUND = 2;
    private static final int RESOURCE = 3;
    private static final int SEARCH = 4;

    private static class Result {
        Dictionary dictionary;
        Throwable error;
        int kind = LIST;
        String url;
        String title;
        ArticleContent content;
        String word;
        int wordIndex;
        int exactCount;
        int resourceType;
        byte[] data;
        int[] found;
    }

    private Result process(String url, String base) {
        Result r = new Result();
        try {
            ParsedUrl pu = ParsedUrl.parse(url);
            if (pu.getScheme() != null && !pu.getScheme().equalsIgnoreCase("msdict"))
                throw new IOException("Not a dictionary URL: " + url);
            String host = pu.getHost() != null ? pu.getHost() : base;
            DictionaryInfo info = host == null ? getSelectedInfo() : findDictionary(host, host);
            if (info == null)
                throw new FileNotFoundException("No dictionary " + host);
            Dictionary d = get(info);
            r.dictionary = d;
            String path = pu.getPath();
            String fragment = pu.getFragment();
            r.url = info.getPath() + (path != null ? "?" + path : "") + (fragment != null ? "#" + fragment : "");
            if (path == null)
                return r;
            r.kind = NOT_FOUND;
            PathResolver pr = PathResolver.resolve(path);
            switch (pr.getType()) {
            case PathResolver.TYPE_ENTRY:
                if (pr.getIndex() < d.index.getCount())
                    setArticle(r, d, pr.getIndex(), fragment);
                break;
            case PathResolver.TYPE_WORD:
                r.word = pr.getWord();
                r.wordIndex = d.index.find(r.word);
                r.exactCount = d.index.countExact(r.wordIndex, r.word);
                if (r.exactCount > 0)
                    setArticle(r, d, r.wordIndex, fragment);
                break;
            case PathResolver.TYPE_RESOURCE:
                Node res = d.resources.get(pr.getWord());
                if (res != null) {
                    r.kind = RESOURCE;
                    r.url = url;
                    r.resourceType = "sound".equals(res.attr("type")) ? 2 : 1;
                    r.data = Base64.decode(res.text(), Base64.DEFAULT);
                }
                break;
            case PathResolver.TYPE_SPECIAL:
                Node section = "0".equals(pr.getPath()) ? d.toc : d.sections.get(pr.getPath());
                if (section != null) {
                    r.kind = ARTICLE;
                    r.title = section == d.toc ? getName(d) : section.attr("title");
                    r.content = buildToc(d, section);
                }
                break;
            case PathResolver.TYPE_FIND:
                r.kind = SEARCH;
                r.title = pr.getWord();
                r.found = search(d, pr.getWord());
                r.content = buildFound(d, r.found);
                break;
            }
        } catch (Exception e) {
            r.error = e;
        }
        return r;
    }

    private void setArticle(Result r, Dictionary d, int i, String fragment) {
        r.kind = ARTICLE;
        r.title = d.index.getTitle(i);
        r.url = d.info.getPath() + "?idx=" + i + (fragment != null ? "#" + fragment : "");
        r.content = buildArticle(d, i);
    }

    private void deliver(DictionaryLoadCallback cb, Result r) {
        if (cb.cancelled)
            return;
        boolean changed = false;
        if (r.dictionary != null && r.dictionary != current) {
            current = r.dictionary;
            changed = true;
        }
        if (changed && cb.registered)
            cb.onChanged();
        if (r.error != null) {
            if (!cb.cancelled)
                cb.onError(r.error);
        } else if (r.kind != LIST) {
            if (r.word != null && !cb.cancelled) {
                cb.onQueryWord(r.word);
                if (!cb.cancelled)
                    cb.onWordIndex(r.wordIndex);
                if (!cb.cancelled)
                    cb.onMatchRange(0, r.exactCount);
            }
            if (cb.cancelled)
                return;
            if (r.kind == ARTICLE) {
                currentWord = r.title;
                cb.onArticleLoaded(r.title, r.content, r.url);
            } else if (r.kind == NOT_FOUND) {
                cb.onNotFound(r.url);
            } else if (r.kind == RESOURCE) {
                cb.onResourceLoaded(r.url, r.resourceType, new ByteArrayInputStream(r.data));
            } else if (r.kind == SEARCH) {
                cb.onArticleLoaded(r.title, r.content, r.url);
                String path = r.dictionary.info.getPath();
                for (int i = 0; i < r.found.length && !cb.cancelled; i++)
                    cb.onEntry(path + "?idx=" + r.found[i]);
                for (int start = 0; start < r.dictionary.index.getCount() && !cb.cancelled; start += 1000)
                    cb.onBatch(start);
            }
        }
        if (cb.cancelled)
            return;
        cb.onLoaded();
        if (!cb.registered && !cb.cancelled)
            cb.onFinished();
    }

    /*
     * Dictionary files
     */

    private DictionaryInfo getSelectedInfo() {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString("LastOpenDict", null);
        DictionaryInfo info = path == null ? null : findDictionary(null, path);
        if (info == null && getDictionaries().length > 0)
            info = getDictionaries()[0];
        return info;
    }

    private Dictionary get(DictionaryInfo info) throws IOException, XmlPullParserException {
        synchronized (cache) {
            Dictionary d = cache.get(info.getPath());
            if (d == null) {
                InputStream in;
                File installed = getDictionaryFile(info.getPath());
                if (installed.exists())
                    in = new FileInputStream(installed);
                else
                    in = context.getAssets().open("dictionaries/" + info.getPath() + ".xml");
                try {
                    d = new Dictionary(info, readXml(in));
                } finally {
                    in.close();
                }
                cache.put(info.getPath(), d);
            }
            return d;
        }
    }

    private String getName(Dictionary d) {
        String name = d.header.get("name");
        return name != null ? name : d.info.getName();
    }

    /**
     * Rows of the asset "dictionaries.xml": {@code <dictionary name description size version
     * format url copyright index-url alt-index-url alt-data-url premium/>}.
     */
    private DictionaryInfo[] readList() throws IOException, XmlPullParserException {
        InputStream in = context.getAssets().open("dictionaries.xml");
        Node list;
        try {
            list = readXml(in);
        } finally {
            in.close();
        }
        ArrayList<DictionaryInfo> result = new ArrayList<DictionaryInfo>();
        for (Node n : list.children) {
            if (!"dictionary".equals(n.tag))
                continue;
            result.add(new DictionaryInfo(n.attr("name"), n.attr("description"), toInt(n.attr("size")),
                    toInt(n.attr("version")), n.attr("url"), n.attr("copyright"), n.attr("index-url"),
                    n.attr("alt-index-url"), n.attr("alt-data-url"), "true".equals(n.attr("premium")),
                    toInt(n.attr("format"))));
        }
        return result.toArray(new DictionaryInfo[result.size()]);
    }

    private static int toInt(String s) {
        if (s == null)
            return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An element (tag, attributes, children) or a text (tag null) of a dictionary file.
     */
    private static class Node {
        String tag;
        String text;
        HashMap<String, String> attrs;
        final ArrayList<Node> children = new ArrayList<Node>();

        String attr(String name) {
            return attrs == null ? null : attrs.get(name);
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            appendText(sb);
            return sb.toString();
        }

        void appendText(StringBuilder sb) {
            if (tag == null)
                sb.append(text);
            for (Node c : children)
                c.appendText(sb);
        }
    }

    // Reads a whole XML document into Nodes and returns its root element.
    private static Node readXml(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        ArrayList<Node> stack = new ArrayList<Node>();
        Node root = null;
        for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                Node n = new Node();
                n.tag = parser.getName();
                if (parser.getAttributeCount() > 0) {
                    n.attrs = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        n.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                if (stack.isEmpty())
                    root = n;
                else
                    stack.get(stack.size() - 1).children.add(n);
                stack.add(n);
            } else if (ev == XmlPullParser.END_TAG) {
                stack.remove(stack.size() - 1);
            } else if (ev == XmlPullParser.TEXT && !stack.isEmpty()) {
                Node t = new Node();
                t.text = parser.getText();
                stack.get(stack.size() - 1).children.add(t);
            }
        }
        if (root == null || !stack.isEmpty())
            throw new XmlPullParserException(root == null ? "Empty file" : "Unexpected end of file");
        return root;
    }

    /**
     * One dictionary file, read.
     */
    private static class Dictionary {
        final DictionaryInfo info;
        final HashMap<String, String> header = new HashMap<String, String>();
        final ArrayList<String> categories = new ArrayList<String>();
        final ArrayList<Node> entries = new ArrayList<Node>();
        final DictionaryIndex index;
        final String[] texts;
        final HashMap<String, Node> sections = new HashMap<String, Node>();
        final HashMap<String, Node> resources = new HashMap<String, Node>();
        Node toc;

        Dictionary(DictionaryInfo info, Node root) throws XmlPullParserException {
            this.info = info;
            if (!"dictionary".equals(root.tag))
                throw new XmlPullParserException("Not a dictionary file: <" + root.tag + ">");
            for (Node part : root.children) {
                if ("header".equals(part.tag)) {
                    for (Node h : part.children) {
                        if (h.tag == null)
                            continue;
                        header.put(h.tag, h.text().trim());
                        if (h.attrs != null)
                            for (String a : h.attrs.keySet())
                                header.put(h.tag + "." + a, h.attrs.get(a));
                    }
                } else if ("categories".equals(part.tag)) {
                    for (Node c : part.children)
                        if ("category".equals(c.tag))
                            categories.add(c.attr("name"));
                } else if ("entries".equals(part.tag)) {
                    for (Node e : part.children)
                        if ("entry".equals(e.tag))
                            entries.add(e);
                } else if ("toc".equals(part.tag)) {
                    toc = part;
                    numberSections(toc);
                } else if ("resources".equals(part.tag)) {
                    for (Node res : part.children)
                        if ("resource".equals(res.tag))
                            resources.put(res.attr("name"), res);
                }
            }
            String language = header.get("language.source");
            int n = entries.size();
            String[] titles = new String[n];
            String[] keys = new String[n];
            String[] cats = new String[n];
            texts = new String[n];
            for (int i = 0; i < n; i++) {
                Node e = entries.get(i);
                titles[i] = e.attr("title");
                if (titles[i] == null)
                    throw new XmlPullParserException("Entry " + i + " has no title");
                keys[i] = e.attr("key") != null ? e.attr("key") : KeyMatcher.normalize(titles[i], language);
                cats[i] = e.attr("category") == null ? "" : e.attr("category");
                texts[i] = titles[i] + " " + e.text();
                if (i > 0 && keys[i].compareTo(keys[i - 1]) < 0)
                    throw new XmlPullParserException("Entries out of order at \"" + titles[i] + "\"");
            }
            index = new DictionaryIndex(language, titles, keys, cats);
        }

        // Gives every section of the TOC its path: 1, 2, 3... in document order (0 is the root).
        private void numberSections(Node node) {
            for (Node c : node.children) {
                if ("section".equals(c.tag)) {
                    String id = String.valueOf(sections.size() + 1);
                    if (c.attrs == null)
                        c.attrs = new HashMap<String, String>();
                    c.attrs.put("id", id);
                    sections.put(id, c);
                    numberSections(c);
                }
            }
        }
    }

    /*
     * Articles
     */

    // The entry: an anchor named by its headword, the headword in bold, then its markup.
    private ArticleContent buildArticle(Dictionary d, int i) {
        ArticleContent root = ArticleContent.create(0);
        StyleAttributes rootStyle = new StyleAttributes();
        rootStyle.leftMargin = 8;
        rootStyle.topMargin = 8;
        rootStyle.rightMargin = 8;
        rootStyle.bottomMargin = 8;
        root.setStyle(rootStyle);
        root.setAttribute(3, d.info.getPath());
        root.addChild(6).setAttribute(1, d.index.getTitle(i));
        ArticleContent head = root.addChild(12);
        StyleAttributes headStyle = new StyleAttributes();
        headStyle.flags = 0x40 | 0x400;
        headStyle.bottomMargin = 4;
        head.setStyle(headStyle);
        head.addChild(1).setText(d.index.getTitle(i));
        convertChildren(d.entries.get(i), root);
        return root;
    }

    private void convertChildren(Node node, ArticleContent parent) {
        for (Node c : node.children)
            convert(c, parent);
    }

    /**
     * Article markup: text, {@code <p>} (paragraph), {@code <b> <i> <u> <small> <big>},
     * {@code <span color="#rrggbb">}, {@code <a href="...">}, {@code <img src="name"/>},
     * {@code <sound src="name">label</sound>}, {@code <anchor name="..."/>}, {@code <br/>}. A
     * {@code lang} attribute names the dictionary in which a word selected below it is looked up.
     */
    private void convert(Node n, ArticleContent parent) {
        if (n.tag == null) {
            String t = n.text.replaceAll("\\s+", " ");
            if (t.trim().length() == 0 && n.text.indexOf('\n') >= 0)
                return;
            parent.addChild(1).setText(t);
            return;
        }
        ArticleContent node;
        StyleAttributes style = null;
        String tag = n.tag;
        if (tag.equals("p")) {
            node = parent.addChild(12);
            style = new StyleAttributes();
            style.topMargin = 4;
        } else if (tag.equals("b") || tag.equals("i") || tag.equals("u") || tag.equals("small")
                || tag.equals("big") || tag.equals("span")) {
            node = parent.addChild(3);
            style = new StyleAttributes();
            if (tag.equals("b"))
                style.flags = 0x40;
            else if (tag.equals("i"))
                style.flags = 0x80;
            else if (tag.equals("u"))
                style.decoration = 1;
            else if (tag.equals("small"))
                style.flags = 0x800;
            else if (tag.equals("big"))
                style.flags = 0x400;
            String color = n.attr("color");
            if (color != null && color.startsWith("#")) {
                style.flags |= 0x200;
                style.color = Long.parseLong(color.substring(1), 16);
            }
        } else if (tag.equals("a")) {
            node = parent.addChild(7);
            node.setAttribute(1, n.attr("href"));
        } else if (tag.equals("img")) {
            parent.addChild(5).setAttribute(2, "?" + resourceQuery(n.attr("src")));
            return;
        } else if (tag.equals("sound")) {
            node = parent.addChild(7);
            node.setAttribute(1, "?" + resourceQuery(n.attr("src")));
            node.addChild(5).setAttribute(2, "Play");
        } else if (tag.equals("anchor")) {
            parent.addChild(6).setAttribute(1, n.attr("name"));
            return;
        } else if (tag.equals("br")) {
            parent.addChild(2);
            return;
        } else {
            node = parent;
        }
        if (style != null)
            node.setStyle(style);
        if (n.attr("lang") != null)
            node.setAttribute(3, n.attr("lang"));
        convertChildren(n, node);
    }

    // "txt=<name>&data": the named resource.
    private static String resourceQuery(String name) {
        QueryBuilder qb = new QueryBuilder();
        qb.setType((byte) 2);
        qb.setWord(name);
        return qb.toString() + "&data";
    }

    /**
     * A TOC section as an article: a block per item holding a link, {@code ?idx=<n>} to an entry
     * or {@code ?special&locate&idx=<path>} to a section, whose items follow inside its block.
     */
    private ArticleContent buildToc(Dictionary d, Node section) {
        ArticleContent root = ArticleContent.create(0);
        root.setAttribute(3, d.info.getPath());
        addTocItems(d, section, root);
        return root;
    }

    private void addTocItems(Dictionary d, Node section, ArticleContent parent) {
        for (Node c : section.children) {
            if ("section".equals(c.tag)) {
                ArticleContent block = parent.addChild(12);
                StyleAttributes style = new StyleAttributes();
                style.leftMargin = parent.getType() == 0 ? 0 : 12;
                block.setStyle(style);
                ArticleContent link = block.addChild(7);
                link.setAttribute(1, "?special&locate&idx=" + c.attr("id"));
                link.addChild(1).setText(c.attr("title"));
                addTocItems(d, c, block);
            } else if ("item".equals(c.tag)) {
                int i = d.index.find(c.attr("ref"));
                if (d.index.countExact(i, c.attr("ref")) == 0)
                    continue;
                ArticleContent block = parent.addChild(12);
                StyleAttributes style = new StyleAttributes();
                style.leftMargin = parent.getType() == 0 ? 0 : 12;
                block.setStyle(style);
                ArticleContent link = block.addChild(7);
                link.setAttribute(1, "?idx=" + i);
                link.addChild(1).setText(c.attr("title") != null ? c.attr("title") : d.index.getTitle(i));
            }
        }
    }

    /**
     * The entries filed under the category named value, or whose text has every word of value
     * (as the start of a word).
     */
    private int[] search(Dictionary d, String value) {
        ArrayList<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < d.texts.length; i++) {
            if (d.index.isInCategory(i, value)
                    || KeyMatcher.matches(d.texts[i], value, d.index, d.index.getLanguage()))
                found.add(i);
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = found.get(i);
        return result;
    }

    /**
     * A search result as an article: a wrapper (type 8) holding a block per entry whose first
     * child is the link {@code ?idx=<n>}.
     */
    private ArticleContent buildFound(Dictionary d, int[] found) {
        ArticleContent root = ArticleContent.create(0);
        root.setAttribute(3, d.info.getPath());
        ArticleContent list = root.addChild(8);
        for (int i : found) {
            ArticleContent link = list.addChild(12).addChild(7);
            link.setAttribute(1, "?idx=" + i);
            link.addChild(1).setText(d.index.getTitle(i));
        }
        return root;
    }
}
