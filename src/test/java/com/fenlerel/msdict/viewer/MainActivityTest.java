/*
 * Starts the main activity under Robolectric and checks its first screen: a toolbar, a visible
 * search field, a left drawer that lists the recent and settings entries, and a search results
 * fragment in the details pane whose list fills with headwords, the first being "apple".
 */
package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainWindowWithDrawerAndHeadwordList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called right after setup so that the checks below look at the screen once the start-up
        // work has run.
        TestSupport.settle();

        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.search_view) instanceof SearchView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_view).getVisibility());

        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        List<String> titles = new ArrayList<>();
        // Each drawer item is cast to DrawerEntry to read its title, so an item of another type
        // fails the test with a ClassCastException.
        for (int i = 0; i < drawer.getCount(); i++) {
            titles.add(((DrawerEntry) drawer.getItem(i)).getTitle());
        }
        // The whole title list is the failure message, so a missing entry shows what the drawer
        // held instead.
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.drawer_recent)));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.drawer_settings)));

        Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        assertNotNull(search);
        final ListView list = (ListView) search.getView().findViewById(android.R.id.list);
        // The headword list may get its adapter or rows after setup, so the test polls until at
        // least one row exists before it reads the first title.
        TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("apple", ((SearchListAdapter) ((SearchResultsFragment) search).getListAdapter()).getSource().getTitleAt(0));
    }
}
