/*
 * Robolectric tests that start MainActivity with its shipped dictionaries and drive the search
 * screen through its real views: typing into the SearchView, picking filter modes and categories
 * in spinners, and clicking the scope segments that switch between the English-German list and the
 * Glossary. Helpers find the SearchResultsFragment's ListView and read back the headwords of its
 * entry rows, so assertions compare plain string lists, with "*" on the selected row. Each
 * interaction ends with TestSupport.settle, so filtering and posted work finish before rows are
 * read. Other tests call the engine directly: QueryBuilder, ParsedUrl, PathResolver,
 * DictionaryLink and QueryParser on URL round trips, ArticleFilter on a fixed title array, and
 * DictionaryManager on broken dictionary files.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.msdict.engine.core.DictionaryIndex;
import com.fenlerel.msdict.engine.data.query.DictionaryLink;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.engine.data.query.QueryParser;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The headword list at the start, typing, filters and switching dictionaries, engine rules. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Headwords of the Glossary dictionary in list order, eleven entries already in alphabetical
     * order.
     */
    static final List<String> GLOSSARY = Arrays.asList("adjective", "adverb", "article", "clause", "conjunction",
            "noun", "preposition", "pronoun", "sentence", "syllable", "verb");

    /**
     * Set by start() or by a test that builds the activity itself; every view helper reads
     * fragments from it, so it must be set before they run.
     */
    MainActivity activity;

    void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for a non-empty adapter, not just for the list, so no test reads rows before the
        // dictionary has filled the list; a dictionary with no entries would make this wait fail.
        TestSupport.until(() -> list() != null && list().getAdapter().getCount() > 0);
    }

    /**
     * Returns null until a SearchResultsFragment has a view, which start() relies on in its wait;
     * the other helpers assume a non-null result.
     */
    ListView list() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchResultsFragment && f.getView() != null)
                return (ListView) f.getView().findViewById(android.R.id.list);
        }
        return null;
    }

    View find(int id) {
        // Searches the subtree of the list's parent, where the scope segments and the mode and
        // category spinners sit; throws NullPointerException if the list is not there yet.
        return ((View) list().getParent()).findViewById(id);
    }

    /** The headwords of the list's entry rows, as the adapter renders them; a selected row is marked "*". */
    List<String> rows() {
        ListView lv = list();
        ListAdapter adapter = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only view type 0 counts as an entry row; rows of any other type are skipped, so
            // sizes count entries alone.
            if (adapter.getItemViewType(i) == 0) {
                // A fresh view with no convertView per row, so the activated state comes from the
                // adapter's current selection and not from a recycled row.
                View row = adapter.getView(i, null, lv);
                String text = ((TextView) row.findViewById(R.id.text)).getText().toString();
                rows.add(row.isActivated() ? "*" + text : text);
            }
        }
        return rows;
    }

    void type(String text) throws Exception {
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
        for (int i = 0; i < searchView.getChildCount(); i++) {
            // Replaces the whole query at once, on every EditText child, rather than key by key.
            if (searchView.getChildAt(i) instanceof EditText)
                ((EditText) searchView.getChildAt(i)).setText(text);
        }
        TestSupport.settle();
    }

    void pick(int spinnerId, int position) throws Exception {
        ((Spinner) find(spinnerId)).setSelection(position);
        // The selection listener runs through the main looper, so the clock is advanced 100 ms
        // before settle waits for the filtering it starts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestSupport.settle();
    }

    /**
     * Position 0 is English-German and 1 is Glossary, as the start test checks.
     */
    void segment(int position) throws Exception {
        ((ViewGroup) find(R.id.scope_segments)).getChildAt(position).performClick();
        TestSupport.settle();
    }

    /** SearchResultsView's one adapter outlives a test: its selection and filter are dropped before and after. */
    @Before
    @After
    public void resetSharedAdapter() {
        // A throwaway view under the application context reaches the adapter without any activity,
        // which matters because this also runs before start().
        SearchListAdapter adapter = new SearchResultsView(RuntimeEnvironment.getApplication()).getAdapter();
        adapter.setSelectedIndex(-1);
        adapter.setFilterMode(-1);
    }

    /**
     * English-German opens first with 34 entries, the first segment selected, four filter modes
     * and no category spinner.
     */
    @Test
    public void startListsTheSelectedDictionaryInHeadwordOrder() throws Exception {
        start();
        List<String> rows = rows();
        assertEquals(34, rows.size());
        assertEquals(Arrays.asList("apple", "bird", "bread", "bus", "butter", "cake"), rows.subList(0, 6));
        // Collections.sort orders by String.compareTo, so equality with the copy proves the
        // adapter already lists rows in that order.
        List<String> sorted = new ArrayList<>(rows);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, rows);
        ViewGroup segments = (ViewGroup) find(R.id.scope_segments);
        assertEquals("English-German", ((TextView) segments.getChildAt(0)).getText().toString());
        assertEquals("Glossary", ((TextView) segments.getChildAt(1)).getText().toString());
        assertTrue(segments.getChildAt(0).isSelected());
        Spinner modes = (Spinner) find(R.id.scope_spinner);
        assertEquals(View.VISIBLE, modes.getVisibility());
        // The four modes are used later by position: 0 none, 1 fuzzy, 2 keyword, 3 wildcard.
        assertEquals(4, modes.getCount());
        assertEquals(View.GONE, find(R.id.category).getVisibility());
    }

    /**
     * The tablet landscape qualifiers select the two-pane layout, where the list sits in
     * category_pane beside a HomeFragment in details_pane.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void twoPaneStartListsTheLastSelectedDictionaryBesideHome() throws Exception {
        // Committed before start(), so MainActivity opens the Glossary from the stored name
        // instead of the first dictionary.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LastOpenDict", "Glossary").commit();
        start();
        assertEquals(GLOSSARY, rows());
        assertEquals(R.id.category_pane, searchFragment().getId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
        assertTrue(((ViewGroup) find(R.id.scope_segments)).getChildAt(1).isSelected());
        type("");
        // An empty query still selects a row: the first headword.
        assertEquals("*adjective", rows().get(0));
        // no row of the Glossary stays marked in the other list, and its filter modes are there
        segment(0);
        // The Glossary's selection in the shared adapter must not carry over as a "*" in the
        // English-German rows.
        assertFalse(rows().toString().contains("*"));
        pick(R.id.scope_spinner, 1);
        type("kiten");
        assertEquals(Arrays.asList("kitchen", "kitten"), rows());
    }

    Fragment searchFragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchResultsFragment)
                return f;
        }
        return null;
    }

    @Test
    public void typingSelectsTheBestMatchAndEachFilterModeNarrowsTheList() throws Exception {
        start();
        type("ca");
        List<String> rows = rows();
        assertEquals(34, rows.size());
        // In mode none "ca" narrows nothing but selects the first headword with that start: after
        // apple, bird, bread, bus, butter comes cake at index 5.
        assertEquals("*cake", rows.get(5));
        type("zzz");
        // A query matching no headword leaves no row selected.
        assertFalse(rows().toString(), rows().toString().contains("*"));
        type("c?t");
        // In mode none, '?' and '*' still filter as whole-headword patterns: c?t leaves only cat,
        // b*r only butter.
        assertEquals(Arrays.asList("cat"), rows());
        type("b*r");
        assertEquals(Arrays.asList("butter"), rows());

        type("");
        pick(R.id.scope_spinner, 1); // fuzzy, chosen before typing
        type("kiten");
        assertEquals(Arrays.asList("kitchen", "kitten"), rows());
        // The mode applies to the text already typed: no headword word begins with "kiten", so
        // keyword mode lists nothing.
        pick(R.id.scope_spinner, 2); // keyword
        assertEquals(Arrays.asList(), rows());
        type("mor");
        assertEquals(Arrays.asList("good morning"), rows());
        pick(R.id.scope_spinner, 3); // wildcard
        type("*ing");
        assertEquals(Arrays.asList("good morning"), rows());
        type("");
        pick(R.id.scope_spinner, 0); // none
        type("th");
        rows = rows();
        // Back in mode none the list is whole again and "th" selects "thank you" at index 28.
        assertEquals(34, rows.size());
        assertEquals("*thank you", rows.get(28));
    }

    // The typed word's row opens its article; Back returns to the list, the row still selected.
    @Test
    public void backFromTheTypedWordsArticleKeepsItsRowSelected() throws Exception {
        start();
        type("cat");
        int row = rows().indexOf("*cat");
        ListView lv = list();
        // performItemClick goes through the list's item-click listener as a tap would, with the
        // row's view, position and id.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof ArticlePagerFragment);
        activity.onBackPressed();
        TestSupport.settle();
        // The same index must still carry the "*", so Back restores both the list and its
        // selection.
        assertEquals(row, rows().indexOf("*cat"));
    }

    // The results view of a turned screen stops listening to the shared adapter.
    @Test
    public void turnedScreensResultsViewStopsListening() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.until(() -> list() != null);
        SearchResultsView old = (SearchResultsView) searchFragment().getView();
        // recreate() destroys the activity and builds a new one as a configuration change does,
        // while the old results view is kept for the check.
        controller.recreate();
        activity = controller.get();
        TestSupport.until(() -> list() != null);
        // The observer is private, so reflection reads the exact object the old view registered.
        Field observer = SearchResultsView.class.getDeclaredField("contentObserver");
        observer.setAccessible(true);
        try {
            // DataSetObservable throws IllegalStateException for an observer that is not
            // registered, so the throw proves the old view let go; fail's AssertionError is not
            // caught here.
            old.getAdapter().unregisterDataSetObserver((DataSetObserver) observer.get(old));
            fail("still registered");
        } catch (IllegalStateException expected) {
        }
    }

    // With ads among the rows, each ad row is counted once and the last row is the last entry.
    @Test
    public void adRowsAreCountedOnce() throws Exception {
        start();
        SearchListAdapter adapter = new SearchResultsView(activity).getAdapter();
        // A static flag, reset in finally so later tests see no ad rows.
        SearchListAdapter.adsEnabled = true;
        try {
            // 34 entries plus 2 ad rows; the last position, 35, must hold the entry with index 33,
            // the 34th and last entry.
            assertEquals(34 + 2, adapter.getCount());
            assertTrue((String) adapter.getItem(35), ((String) adapter.getItem(35)).endsWith("idx=33"));
        } finally {
            SearchListAdapter.adsEnabled = false;
        }
    }

    @Test
    public void switchingToTheGlossaryListsItsWordsWithContentSearchAndCategories() throws Exception {
        start();
        segment(1);
        assertEquals(GLOSSARY, rows());
        // Switching segments stores the dictionary name, which a later start reads back.
        assertEquals("Glossary", PreferenceManager.getDefaultSharedPreferences(activity).getString("LastOpenDict", null));
        assertEquals(View.GONE, find(R.id.scope_spinner).getVisibility());
        Spinner categories = (Spinner) find(R.id.category);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // The Glossary hides the mode spinner and shows three categories, the third being
        // "Structure".
        assertEquals(3, categories.getCount());
        assertEquals("Structure", categories.getItemAtPosition(2));

        type("action"); // a word of the text of "verb" only
        assertEquals(Arrays.asList("verb"), rows());
        type("");
        pick(R.id.category, 2);
        // An empty query with a category lists every entry in it.
        assertEquals(Arrays.asList("clause", "sentence", "syllable"), rows());
        type("s");
        // Category and typed text combine: clause drops out once "s" is typed.
        assertEquals(Arrays.asList("sentence", "syllable"), rows());

        segment(0); // with "s" still typed: the whole list, no content search
        assertEquals(34, rows().size());
        assertEquals(View.GONE, find(R.id.category).getVisibility());
        type("ca");
        // Back in English-German, typing selects the best match again, as before the switch.
        assertEquals("*cake", rows().get(5));
    }

    @Test
    public void urlsRoundTripBetweenQueryBuilderAndTheReaders() throws Exception {
        // The word holds space, accents and the URL delimiters & ? # + % /, so each must survive
        // encoding and decoding.
        String word = "café & crème? #1+2%/ok";
        QueryBuilder b = new QueryBuilder();
        b.setType((byte) 2);
        b.setWord(word);
        // Type 2 writes "txt=" plus Uri.encode of the word, which percent-encodes all of those
        // delimiters and the UTF-8 bytes of é.
        assertEquals("txt=" + Uri.encode(word), b.toString());
        String url = "msdict://English-German?" + b + "#top";
        ParsedUrl u = ParsedUrl.parse(url);
        assertEquals("msdict", u.getScheme());
        assertEquals("English-German", u.getHost());
        // getPath returns the text between '?' and '#', that is the query string, not a slash
        // path.
        assertEquals(b.toString(), u.getPath());
        assertEquals("top", u.getFragment());
        assertEquals(url, u.toString());
        // Type 2 reads as TYPE_WORD, link type 3 subtype 0, and parser type 2.
        checkQuery(u.getPath(), PathResolver.TYPE_WORD, 3, 0, 2);
        assertEquals(word, PathResolver.resolve(u.getPath()).getWord());
        // normalizeWord undoes the percent-encoding, giving back the original word.
        assertEquals(word, QueryParser.normalizeWord(Uri.encode(word)));

        b = new QueryBuilder();
        b.setType((byte) 1);
        b.setPosition(16);
        checkQuery(b.toString(), PathResolver.TYPE_ENTRY, 2, 0, 1);
        assertEquals(16, PathResolver.resolve(b.toString()).getIndex());
        b = new QueryBuilder();
        b.setType((byte) 1);
        // Type 1 with a path set writes the special locate form, not the entry form idx=16 that a
        // position gives.
        b.setPath("0");
        b.setDirectDisplay((byte) 0);
        assertEquals("special&locate&idx=0", b.toString());
        checkQuery(b.toString(), PathResolver.TYPE_SPECIAL, 1, 0, 1);
        assertEquals("0", PathResolver.resolve(b.toString()).getPath());
        b = new QueryBuilder();
        b.setType((byte) 3);
        b.setWord("Word classes");
        checkQuery(b.toString(), PathResolver.TYPE_FIND, 4, 0, 3);
        assertEquals("Word classes", PathResolver.resolve(b.toString()).getWord());
        // Both resource URLs share type 5; the ".spx" name gives subtype 2, the other subtype 1.
        checkQuery("txt=flag&data", PathResolver.TYPE_RESOURCE, 5, 1, 2);
        checkQuery("txt=hello.spx&data", PathResolver.TYPE_RESOURCE, 5, 2, 2);
        assertTrue(PathResolver.isResourceUrl("?txt=flag&data"));
        assertTrue(PathResolver.isSoundUrl("English-German?txt=hello.spx&data"));
        // A path the link reader does not know gives null.
        assertNull(DictionaryLink.fromPath("bookmarks"));

        ParsedUrl base = ParsedUrl.parse("msdict://English-German?idx=3#a");
        // A relative "?..." replaces the query and drops the base fragment; "#..." keeps the query
        // and swaps the fragment; a host-and-query string replaces both and prints without "//".
        assertEquals("msdict://English-German?txt=dog", ParsedUrl.parse(base, "?txt=dog").toString());
        assertEquals("msdict://English-German?idx=3#b", ParsedUrl.parse(base, "#b").toString());
        assertEquals("msdict:Glossary?idx=1", ParsedUrl.parse(base, "Glossary?idx=1").toString());

        // the engine answers a word URL with the entry URL of that word
        b = new QueryBuilder();
        b.setType((byte) 2);
        b.setWord("good morning");
        // Slots: 0 title, 1 entry URL, 2 set once loading has finished; an array lets the
        // anonymous callback write them.
        final String[] answer = new String[3];
        DictionaryManager dm = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
        dm.load(new DictionaryManager.DictionaryLoadCallback("msdict:English-German?" + b + "#x") {
            @Override
            public void onArticleLoaded(String title, ArticleContent content, String entryUrl) {
                answer[0] = title;
                answer[1] = entryUrl;
            }

            @Override
            public void onFinished() {
                answer[2] = "done";
            }
        });
        TestSupport.until(() -> answer[2] != null);
        assertEquals("good morning", answer[0]);
        // The word URL comes back as an entry URL on the same host with the fragment "x" kept, and
        // its index resolves to the same headword.
        ParsedUrl entry = ParsedUrl.parse(answer[1]);
        assertEquals("English-German", entry.getHost());
        assertEquals("x", entry.getFragment());
        assertEquals("good morning", dm.getTitleAt(PathResolver.resolve(entry.getPath()).getIndex()));
        assertEquals("good morning", dm.lookupWordText(answer[1]));
    }

    /**
     * Runs one query string through all three readers; the query is each assertion's message, so a
     * failure names it.
     */
    static void checkQuery(String query, int resolverType, int linkType, int linkSubType, int parserType) {
        assertEquals(query, resolverType, PathResolver.resolve(query).getType());
        DictionaryLink link = DictionaryLink.fromPath(query);
        assertEquals(query, linkType, link.getType());
        assertEquals(query, linkSubType, link.getSubType());
        // A fresh parser per call, so no earlier parse can leak into getType.
        QueryParser parser = new QueryParser();
        assertTrue(query, parser.parse(query));
        assertEquals(query, parserType, parser.getType());
    }

    /** The entries an ArticleFilter finds in the titles (category "Animals" for the first two). */
    static List<String> filter(final String[] titles, int mode, String category, String query) throws Exception {
        // A one-element array gives the anonymous listener a flag it can set and the wait can
        // read.
        final boolean[] finished = new boolean[1];
        ArticleFilter f = new ArticleFilter(new ArticleFilter.DataSource() {
            public int getResultCount() { return titles.length; }
            public String getTitle(int i) { return i < 2 ? "Animals" : ""; }
            public DictionaryIndex getIndex() { return null; }
            public String getTitleAt(int i) { return titles[i]; }
            public String getLanguage() { return "en"; }
        }, new ArticleFilter.FilterListener() {
            public void onItemsAvailable() { }
            public void onFilterFinished() { finished[0] = true; }
        }, mode);
        // The category goes in before startFilter so the run sees it; null means no category.
        f.setText(category);
        f.startFilter(query);
        TestSupport.until(() -> finished[0]);
        List<String> found = new ArrayList<>();
        // getItemAt returns an index into titles, not a title, so it is mapped back.
        for (int i = 0; i < f.getCount(); i++)
            found.add(titles[f.getItemAt(i)]);
        return found;
    }

    @Test
    public void filterModesMatchByTheirRules() throws Exception {
        String[] t = {"cat", "kitten", "Café au lait", "cart", "good morning", "kitchen", "Straße"};
        // fuzzy: small edit distance, a swap of neighbours counts one, longer words allow more
        assertEquals(Arrays.asList("cat"), filter(t, 1, null, "cta"));
        // kitten is one insertion from "kiten", kitchen two (c and h); results come in titles
        // order, not by distance.
        assertEquals(Arrays.asList("kitten", "kitchen"), filter(t, 1, null, "kiten"));
        // keyword: each query word begins a headword word; case and accents ignored
        assertEquals(Arrays.asList("good morning"), filter(t, 2, null, "MOR good"));
        // A query word must begin a headword word, so "orning" inside "morning" is no match.
        assertEquals(Arrays.asList(), filter(t, 2, null, "orning"));
        // "cafe" matches "Café" and "LAIT" matches "lait".
        assertEquals(Arrays.asList("Café au lait"), filter(t, 2, null, "cafe LAIT"));
        assertEquals(Arrays.asList("Straße"), filter(t, 2, null, "straße"));
        // wildcard: '?' one character, '*' any run, over the whole headword
        assertEquals(Arrays.asList("cat"), filter(t, 3, null, "c?t"));
        // c*t matches cat, cart and "Café au lait", which starts with a capital C, so the pattern
        // ignores case; kitten fails because the pattern must start the headword.
        assertEquals(Arrays.asList("cat", "Café au lait", "cart"), filter(t, 3, null, "c*t"));
        assertEquals(Arrays.asList("good morning"), filter(t, 3, null, "*ing"));
        // category: only its entries, all of them for an empty query
        assertEquals(Arrays.asList("cat", "kitten"), filter(t, 2, "animals", ""));
        // "kit" would also match kitchen, but kitchen is outside the category.
        assertEquals(Arrays.asList("kitten"), filter(t, 2, "Animals", "kit"));
    }

    @Test
    public void malformedDictionaryFileIsReportedAndTheAppShowsAnEmptyList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DictionaryManager dm = DictionaryManager.getInstance(app);
        File file = dm.getDictionaryFile("English-German");
        file.getParentFile().mkdirs();
        // Empty, not XML, unclosed, wrong root, an entry without title, and entries out of order.
        String[] broken = {"", "not xml", "<dictionary><entries><entry title=\"a\">", "<glossary/>",
                "<dictionary><entries><entry>no title</entry></entries></dictionary>",
                "<dictionary><entries><entry title=\"b\"/><entry title=\"a\"/></entries></dictionary>"};
        for (String text : broken) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes("UTF-8"));
            }
            // Clearing the cache makes each load read the file just written rather than a result
            // kept from before.
            DictionaryManager.clearCache(app);
            final List<Object> hooks = new ArrayList<>();
            dm.load(new DictionaryManager.DictionaryLoadCallback("English-German?idx=0") {
                @Override
                public void onError(Throwable t) {
                    hooks.add("error");
                }

                @Override
                public void onArticleLoaded(String title, ArticleContent content, String url) {
                    hooks.add("article");
                }

                @Override
                public void onFinished() {
                    hooks.add("finished");
                }
            });
            TestSupport.until(() -> hooks.contains("finished"));
            // Exactly one error and then one finish, with no article in between.
            assertEquals(text, Arrays.asList("error", "finished"), hooks);
            assertFalse(text, dm.isLoaded());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle rather than start(), since start() waits for a non-empty list that a broken file
        // never gives; the file still holds the last broken text.
        TestSupport.settle();
        assertEquals(0, list().getAdapter().getCount());
        type("ca");
        assertEquals(0, list().getAdapter().getCount());
    }
}
