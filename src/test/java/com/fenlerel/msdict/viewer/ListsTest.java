/*
 * Robolectric tests that drive MainActivity the way a user would, through drawer items, list rows,
 * row and article popup menus, toolbar actions and dialogs, to check bookmarks, history and the
 * table of contents end to end. Some tests instead call BookmarkStore, RecentList, TocNode and the
 * URL parsers directly. Each UI helper performs one action and then calls TestSupport.settle
 * before returning. Waits for asynchronous loading go through TestSupport.until with a condition.
 * newProcess runs before every test and is also called inside a test to mimic a restart, clearing
 * the statics that hold the bookmark tree, the history and the TOC load flag.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.msdict.engine.data.BookmarkNode;
import com.fenlerel.msdict.engine.data.query.DictionaryLink;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.model.TocNode;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks, history and the table of contents. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** The bookmark tree, the history and the TOC trees are cached statically, as for a new process. */
    @Before
    public void newProcess() throws Exception {
        // BookmarkStore's cached tree is reached by reflection and nulled. The static field takes
        // null as its target object. RecentList and TocFragment fields are assigned directly
        // below.
        Field bookmarks = BookmarkStore.class.getDeclaredField("instance");
        bookmarks.setAccessible(true);
        bookmarks.set(null, null);
        RecentList.instance = null;
        // A cleared flag means tocLoadsEachDictionaryOnce... can wait for a load started by this
        // test, not one left over from an earlier test.
        TocFragment.dictionariesLoaded = false;
    }

    private static MainActivity launch() throws Exception {
        // setup() drives the activity through create, start and resume. settle then lets the work
        // queued at startup run before any lookup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * Matches the adapter's item id rather than the position, so the order of drawer rows does not
     * matter. If no row has that id, the AssertionError fails the test.
     */
    private static void drawer(MainActivity activity, long id) throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        ListAdapter a = drawer.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItemId(i) == id) {
                // No row view is passed, and the id found is passed along as the item id, as a
                // real tap would.
                drawer.performItemClick(null, i, id);
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    private static Fragment details(MainActivity activity) {
        // Looked up afresh on each call, because navigation replaces the fragment in the details
        // pane.
        return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** The rows the list of the details pane shows, once it shows some (or at once if none are expected). */
    private static List<String> rows(MainActivity activity, boolean wait) throws Exception {
        final ListView list = (ListView) details(activity).getView().findViewById(android.R.id.list);
        if (wait) {
            // Polls until an adapter exists and holds at least one row. With wait false the list
            // is read at once, so an adapter must already be set.
            TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so rows outside the
            // visible area are read too, by the text of their R.id.text view.
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    private static void clickRow(MainActivity activity, String text) throws Exception {
        // Picks the first row with exactly this text. The assertion message is the text itself, so
        // a missing row names what was sought.
        int row = rows(activity, true).indexOf(text);
        assertTrue(text, row >= 0);
        clickRow(activity, row);
    }

    private static void clickRow(MainActivity activity, int row) throws Exception {
        ListView list = (ListView) details(activity).getView().findViewById(android.R.id.list);
        // Passes the adapter's own id for the row, as ListView would for a real click.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        TestSupport.settle();
    }

    /** Taps the row's menu icon, then the given entry of the menu that drops down. */
    private static void rowMenu(MainActivity activity, int row, int entry) throws Exception {
        ListView list = (ListView) details(activity).getView().findViewById(android.R.id.list);
        // getChildAt counts from the first visible position, so the row must be on screen at the
        // time. The menu icon of that row view opens a popup.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.menu_icon).performClick();
        TestSupport.settle();
        // The popup's content is expected to be a ListView. The entry index is used as both
        // position and id.
        ListView menu = (ListView) latestPopup().getContentView();
        menu.performItemClick(null, entry, entry);
        TestSupport.settle();
    }

    private static void toolbarItem(MainActivity activity, int id) throws Exception {
        // performIdentifierAction returns false when no item with this id is found and run, so the
        // assertion fails for a missing toolbar action.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        TestSupport.settle();
    }

    /** Fills in the name (if any) and presses OK. */
    private static void answerDialog(String name) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // On a device a dialog needs the activity's window: an Application context has no token.
        Context c = d.getContext();
        // AlertDialog wraps its context, for example in a theme wrapper. The base contexts are
        // unwrapped until an Activity or a non-wrapper context is reached.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        assertTrue(c instanceof Activity);
        if (name != null) {
            ((TextView) d.findViewById(R.id.name)).setText(name);
        }
        // Pressing OK, then settling, lets the dialog's handler and the list refresh finish before
        // the caller reads rows.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    private static PopupWindow latestPopup() {
        // The application shadow records popups, and the latest one is the popup just opened by
        // the preceding click.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The article shown in the details pane, once loaded. */
    private static ArticleFragment article(MainActivity activity) throws Exception {
        // A one-element array lets the lambda store its find, since lambdas may only capture
        // effectively final locals.
        final ArticleFragment[] shown = new ArticleFragment[1];
        TestSupport.until(() -> {
            Fragment pager = details(activity);
            // While another fragment still fills the pane, the poll keeps waiting.
            if (!(pager instanceof ArticlePagerFragment)) {
                return false;
            }
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                // The pager can hold several article fragments. Only one with a view, the
                // user-visible hint and a loaded title counts. If several qualify, the last in the
                // list is kept.
                if (f instanceof ArticleFragment && f.getView() != null && f.getUserVisibleHint()
                        && ((ArticleFragment) f).getArticleTitle() != null) {
                    shown[0] = (ArticleFragment) f;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static View articlePopup(ArticleFragment article) throws Exception {
        // Opens the article's icon menu. The caller looks up menu items in the returned popup
        // content.
        article.getView().findViewById(R.id.icon_menu).performClick();
        TestSupport.settle();
        return latestPopup().getContentView();
    }

    private static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        TestSupport.settle();
    }

    @Test
    public void bookmarksJob() throws Exception {
        MainActivity activity = launch();
        // The start screen's list is searched for the row reading "bread", waiting until it has
        // rows.
        clickRow(activity, "bread");
        View popup = articlePopup(article(activity));
        popup.findViewById(R.id.add_bookmark).performClick();
        TestSupport.settle();
        // The popup is opened again to read its label and icon after the bookmark was added.
        popup = articlePopup(article(activity));
        assertEquals(activity.getString(R.string.menu_remove_bookmark),
                ((TextView) popup.findViewById(R.id.add_bookmark_label)).getText().toString());
        ImageView icon = (ImageView) popup.findViewById(R.id.bookmark_icon);
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.fav_orange, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Closed before navigating, so the popup does not stay open over the next screen.
        latestPopup().dismiss();

        drawer(activity, 202);
        // After drawer item 202, each row reads the title followed by its dictionary in
        // parentheses.
        assertEquals(Arrays.asList("bread (English-German)"), rows(activity, true));
        clickRow(activity, 0);
        assertEquals("bread", article(activity).getArticleTitle());
        back(activity);

        // The new folder is added after the existing bookmark, so "Food" becomes row 1.
        toolbarItem(activity, R.id.new_folder);
        answerDialog("Food");
        assertEquals(Arrays.asList("bread (English-German)", "Food"), rows(activity, true));
        rowMenu(activity, 0, 1); // move, to the folder "Food" (the root is choice 0)
        // The move choices come as an AlertDialog list. Position 1, with id 1, is the folder.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        TestSupport.settle();
        // The bookmark moved out of the root, so only the folder remains there.
        assertEquals(Arrays.asList("Food"), rows(activity, true));
        // Clicking a folder row shows its contents in the same pane. Back returns to the parent
        // level.
        clickRow(activity, 0);
        assertEquals(Arrays.asList("bread (English-German)"), rows(activity, true));
        rowMenu(activity, 0, 0); // rename
        answerDialog("Brot");
        assertEquals(Arrays.asList("Brot"), rows(activity, true));
        back(activity);
        toolbarItem(activity, R.id.new_folder);
        answerDialog("Old");
        assertEquals(Arrays.asList("Food", "Old"), rows(activity, true));
        rowMenu(activity, 1, 1); // delete (a folder's menu has no move)
        assertEquals(Arrays.asList("Food"), rows(activity, true));

        // Clears the caches and starts a fresh activity, so the rows below must come from what was
        // saved, not from memory.
        newProcess();
        activity = launch();
        drawer(activity, 202);
        assertEquals(Arrays.asList("Food"), rows(activity, true));
        clickRow(activity, 0);
        assertEquals(Arrays.asList("Brot"), rows(activity, true));
        toolbarItem(activity, R.id.clear_bookmarks);
        // Clearing asks first: until OK is pressed the rows stay as they were.
        assertEquals(Arrays.asList("Brot"), rows(activity, true));
        answerDialog(null);
        // No wait here, since an empty list would never satisfy the wait condition.
        assertEquals(0, rows(activity, false).size());
        assertEquals(View.VISIBLE, details(activity).getView().findViewById(android.R.id.empty).getVisibility());
        // Clearing inside "Food" emptied only that folder. The stored root still holds the folder,
        // now with no children.
        BookmarkNode saved = BookmarkStore.loadBookmarks(MSDictApp.getPreferences(activity));
        assertEquals(1, saved.getChildCount());
        assertEquals(0, saved.getChild(0).getChildCount());
    }

    // Typing beside the bookmarks (two panes; no fragment there sets the search field up)
    // still searches after the app is left and shown again.
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void typingBesideTheBookmarksSearchesAfterTheAppIsShownAgain() throws Exception {
        // The controller is kept so the lifecycle can be driven by hand below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        TestSupport.settle();
        drawer(activity, 202);
        // Pausing, stopping, restarting and resuming mimics leaving the app and showing it again.
        controller.pause().stop().restart().resume();
        ViewGroup search = (ViewGroup) activity.findViewById(R.id.search_view);
        // The search field's EditText is found among the search view's direct children. Typing "c"
        // and then "cat", settling after each, mimics typing one letter at a time.
        for (String text : new String[] {"c", "cat"}) {
            for (int i = 0; i < search.getChildCount(); i++)
                if (search.getChildAt(i) instanceof EditText)
                    ((EditText) search.getChildAt(i)).setText(text);
            TestSupport.settle();
        }
        // Passes only when the category pane holds SearchResultsFragment and its first activated
        // row reads "cat". Any other fragment, or an activated row with other text, keeps the poll
        // waiting.
        TestSupport.until(() -> {
            Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.category_pane);
            ListView list = pane instanceof SearchResultsFragment ? (ListView) pane.getView().findViewById(android.R.id.list) : null;
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row.isActivated())
                    return "cat".equals(((TextView) row.findViewById(R.id.text)).getText().toString());
            }
            return false;
        });
    }

    @Test
    public void historyJob() throws Exception {
        MainActivity activity = launch();
        clickRow(activity, "bread");
        article(activity);
        back(activity);
        clickRow(activity, "cake");
        // Bookmarking "cake" saves the preferences, which the history is reread from next.
        articlePopup(article(activity)).findViewById(R.id.add_bookmark).performClick();
        TestSupport.settle();

        RecentList.instance = null; // read again from the preferences, after the bookmark was saved
        drawer(activity, 201);
        // The newest opened article comes first.
        assertEquals(Arrays.asList("cake (English-German)", "bread (English-German)"), rows(activity, true));
        clickRow(activity, 1);
        assertEquals("bread", article(activity).getArticleTitle());
        back(activity);
        // Entry 0 of the row's menu deletes that history row, here "cake".
        rowMenu(activity, 0, 0); // delete
        assertEquals(Arrays.asList("bread (English-German)"), rows(activity, true));

        toolbarItem(activity, R.id.clear_history);
        // Before OK, the list still shows its one row.
        assertEquals(1, rows(activity, true).size());
        answerDialog(null);
        assertEquals(0, rows(activity, false).size());
        // The default of -1 would show that the key was never written. 0 shows that clearing
        // stored an empty history.
        assertEquals(0, MSDictApp.getPreferences(activity).getInt("size", -1));
    }

    // BitmapFactory.decodeResource of a colour (TocFragment's row icon) returns null on a device;
    // only the legacy graphics shadow throws.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tableOfContentsJob() throws Exception {
        MainActivity activity = launch();
        drawer(activity, 102);
        assertTrue(rows(activity, true).containsAll(Arrays.asList("Animals", "Food and drink", "Travel")));
        clickRow(activity, "Travel");
        assertTrue(rows(activity, true).containsAll(Arrays.asList("Transport", "camera")));
        clickRow(activity, "Transport");
        assertTrue(rows(activity, true).containsAll(Arrays.asList("bus", "train")));
        clickRow(activity, "train");
        assertEquals("train", article(activity).getArticleTitle());
    }

    @Test
    public void bookmarkTreeSurvivesSaveAndLoadBesideOtherPreferences() {
        // Keys outside the bookmark tree are seeded first, to check that saving the tree leaves
        // them as they were.
        SharedPreferences prefs = MSDictApp.getPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("size", 1).putString("0URI", "English-German?idx=3")
                .putString("0displayText", "bus").putBoolean("isPremium", false).commit();
        BookmarkNode root = new BookmarkNode("", null, 12);
        for (int i = 0; i < 12; i++) {
            // Child 1 is a folder with no URI; the other eleven are words with URIs.
            root.addChild(i == 1 ? "folder" : "word" + i, i == 1 ? null : "English-German?idx=" + i);
        }
        root.getChild(1).addChild("inner0", "Glossary?idx=0");
        root.getChild(1).addChild("inner1", "Glossary?idx=1");
        assertTrue(BookmarkStore.saveBookmarks(prefs, root));
        // The tree is saved again one child shorter, to check that the keys of the dropped twelfth
        // child are removed.
        root.remove(11);
        assertTrue(BookmarkStore.saveBookmarks(prefs, root));

        BookmarkNode loaded = BookmarkStore.loadBookmarks(prefs);
        assertEquals(11, loaded.getChildCount());
        assertEquals("word10", loaded.getTitle(10));
        assertEquals("English-German?idx=10", loaded.getUri(10));
        assertEquals(0, loaded.getChild(10).getChildCount());
        BookmarkNode folder = loaded.getFolder(1);
        // A word is not a folder, so getFolder gives null for it.
        assertNull(loaded.getFolder(0));
        assertEquals(2, folder.getChildCount());
        assertEquals("inner1", folder.getTitle(1));
        assertEquals("Glossary?idx=1", folder.getUri(1));
        // find searches nested levels: the URI of the folder's first child leads back to that
        // child.
        assertEquals(folder.getChild(0), loaded.find("Glossary?idx=0"));
        assertEquals(1, prefs.getInt("size", 0));
        assertEquals("bus", prefs.getString("0displayText", null));
        assertTrue(prefs.contains("isPremium"));
        // The key shape "11/title" is index, separator, field. It must be gone after the second
        // save.
        assertTrue(!prefs.contains("11/title"));
    }

    @Test
    public void bookmarksSavedWithoutIndexSeparatorStillLoad() {
        SharedPreferences prefs = MSDictApp.getPreferences(RuntimeEnvironment.getApplication());
        // Keys in the older format join indices with no separator. Child 0 of the folder at index
        // 1 is stored as "1" + "0" + "title", which is "10title". numChilds of 2 limits the root
        // to indices 0 and 1, so "10title" can only be read as that nested child.
        prefs.edit().putInt("numChilds", 2).putString("0title", "bread").putString("0url", "English-German?idx=3")
                .putString("1title", "Food").putInt("1numChilds", 1)
                .putString("10title", "cake").putString("10url", "English-German?idx=4").commit();
        BookmarkNode loaded = BookmarkStore.loadBookmarks(prefs);
        assertEquals(2, loaded.getChildCount());
        assertEquals("English-German?idx=3", loaded.getUri(0));
        assertEquals("cake", loaded.getFolder(1).getTitle(0));

        // Saving again writes the current format and drops the old keys, yet the nested URI still
        // loads.
        assertTrue(BookmarkStore.saveBookmarks(prefs, loaded));
        assertTrue(!prefs.contains("10title"));
        assertEquals("English-German?idx=4", BookmarkStore.loadBookmarks(prefs).getFolder(1).getUri(0));
    }

    /** A path that no longer leads to a folder, e.g. after deletions, shows an empty list. */
    @Test
    public void staleBookmarkPathsShowNoRows() throws Exception {
        MainActivity activity = launch();
        // The cached tree is changed directly, with no save, so the fragment sees it at once.
        BookmarkNode root = BookmarkStore.getBookmarks(activity);
        root.addChild("bread", "English-German?idx=3");
        root.addChild("Food", null);
        root.getChild(1).addChild("cake", "English-German?idx=4");
        // Each path leads past the tree. Index 5 exceeds the root's two children, 0/0 enters a
        // word, and 1/0/0 enters a word inside the folder.
        for (String path : Arrays.asList("//bookmarks/5", "//bookmarks/0/0", "//bookmarks/1/0/0")) {
            activity.onFragmentShown(null, path);
            TestSupport.settle();
            // The pane still shows BookmarksFragment, with no rows.
            assertTrue(details(activity) instanceof BookmarksFragment);
            assertEquals(0, rows(activity, false).size());
            // New-folder is only triggered here. Its dialogs are left unanswered, and the latest
            // dialog answered below is the one from clearing.
            toolbarItem(activity, R.id.new_folder);
        }
        toolbarItem(activity, R.id.clear_bookmarks);
        answerDialog(null);
        // Clearing at a stale path leaves the root's two children in place.
        assertEquals(2, root.getChildCount());
    }

    @Test
    public void tocLoadsEachDictionaryOnceWhenASecondListOpensDuringTheLoad() throws Exception {
        MainActivity activity = launch();
        // Two list fragments are committed back to back with commitNow, so the second opens while
        // the first one's load may still be running.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.details_pane, new TocFragment()).commitNow();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.details_pane, new TocFragment()).commitNow();
        TestSupport.until(() -> TocFragment.dictionariesLoaded);
        TestSupport.settle();
        List<String> loaded = new ArrayList<>();
        // The static list of loaded dictionaries must hold each one exactly once, despite the two
        // fragments.
        for (TocFragment.DictionaryEntry e : TocFragment.dictionaries) {
            loaded.add(e.path);
        }
        assertEquals(Arrays.asList("English-German"), loaded); // the glossary has no contents
        assertTrue(rows(activity, true).containsAll(Arrays.asList("Animals", "Travel")));
    }

    @Test
    public void historyKeepsNewestFirstWithoutDuplicatesAndRemoves() {
        Context ctx = RuntimeEnvironment.getApplication();
        RecentList list = RecentList.getInstance(ctx);
        // Adds idx 0 to 51, so the newest, w51, is first. The expected values fit a cap of 50 that
        // drops w1 and w0.
        for (int i = 0; i < 52; i++) {
            list.add("English-German?idx=" + i, "w" + i);
        }
        // Re-adding w40 moves it to the front: w40, w51, w50, w49 … w2.
        list.add("English-German?idx=40", "w40");
        list.setSelectedIndex(2);
        list.add("English-German?idx=50", "w50"); // the selected entry, reopened: stays where it is
        // Removing index 1 drops w51, leaving 49 entries: w40, w50, w49 … w2.
        list.remove(1);
        list.save(ctx);

        // Nulling the instance makes getInstance build a new list, whose contents must come from
        // what save stored.
        RecentList.instance = null;
        RecentList loaded = RecentList.getInstance(ctx);
        assertEquals(49, loaded.size());
        assertEquals("w40", loaded.get(0).getDisplayText());
        assertEquals("w50", loaded.get(1).getDisplayText());
        assertEquals("English-German?idx=49", loaded.get(2).getUri());
        assertEquals("w2", loaded.get(48).getDisplayText());
    }

    @Test
    public void tocItemUrlsLeadToTheSectionOrTheEntry() throws Exception {
        final ArticleContent[] toc = new ArticleContent[1];
        // The special locate URL with idx=0 asks for the contents article. The callback keeps its
        // content for the node tree.
        DictionaryManager.getInstance(RuntimeEnvironment.getApplication()).load(
                new DictionaryManager.DictionaryLoadCallback("English-German?special&locate&idx=0") {
                    @Override
                    public void onArticleLoaded(String title, ArticleContent content, String url) {
                        toc[0] = content;
                    }
                });
        TestSupport.until(() -> toc[0] != null);
        TocNode root = new TocNode(toc[0]);
        TocNode travel = null;
        // If no "Travel" entry exists, travel stays null and the next assertion fails with an
        // exception.
        for (int i = 0; i < root.getCount(); i++) {
            if (root.getName(i).equals("Travel")) {
                travel = root.getChild(i);
            }
        }
        assertEquals("Transport", travel.getName(0));
        // A path taken from a node must lead findChildByPath back to that child, here "Transport".
        TocNode transport = TocFragment.findChildByPath(root, travel.getPath(0));
        assertEquals("train", transport.getName(2));

        TocFragment fragment = new TocFragment();
        // One URL is built for a section (an entry with children) and one for a leaf word, to
        // compare how each resolves.
        String section = fragment.buildItemUrl("English-German", travel, 0);
        String leaf = fragment.buildItemUrl("English-German", transport, 2);
        assertEquals("English-German?special&locate&idx=" + travel.getPath(0), section);
        ParsedUrl pu = ParsedUrl.parse(section);
        assertEquals("English-German", pu.getHost());
        assertEquals(1, DictionaryLink.fromPath(pu.getPath()).getType());
        assertEquals(0, DictionaryLink.fromPath(pu.getPath()).getSubType());
        // The section URL's path resolves back to the same TOC path it was built from.
        assertEquals(travel.getPath(0), PathResolver.resolve(pu.getPath()).getPath());

        PathResolver entry = PathResolver.resolve(ParsedUrl.parse(leaf).getPath());
        // A leaf URL resolves as an entry, and the dictionary looks up its word as "train".
        assertEquals(PathResolver.TYPE_ENTRY, entry.getType());
        assertEquals("train", DictionaryManager.getInstance(RuntimeEnvironment.getApplication())
                .lookupWordText(leaf));
    }
}
