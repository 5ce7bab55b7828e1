/*
 * Exercises search in PlayerActivity against the music service that MusicServer starts before each
 * test and stops after it. The single test submits a query from the toolbar's SearchView and then
 * a second query as an ACTION_SEARCH intent to the running activity. It checks that the results
 * fragment's list shows each query's rows, and that back removes that fragment and shows the main
 * one again. It then reads the recent-search suggestions to confirm that both queries were stored.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import musicservice.MusicServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Search.class)
public class SearchTest {
    @Before
    public void start() throws Exception {
        MusicServer.start();
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    @Test
    public void toolbarSearchShowsResultsSavesQueriesAndBackReturnsToMain() {
        Host host = new Host();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity a = c.get();
        host.idle();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView();
        search.setIconified(false);
        // Passing true submits the query, not just fills the field.
        search.setQuery("paper", true);
        host.deliver(c);
        Fragment results = a.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        RecyclerView list = results.getView().findViewById(R.id.recycler_view);
        // Rows load asynchronously, so the count and the first row's title are checked together.
        // title() gives null until row 0 is laid out, which keeps the check false until then.
        host.until(() -> list.getAdapter().getItemCount() == 5 && "Paper Moon".equals(title(list, 0)));
        // a search submitted while the results are shown (as the system's search dialog does)
        c.newIntent(new Intent(Intent.ACTION_SEARCH).setClass(a, PlayerActivity.class).putExtra(SearchManager.QUERY, "rain"));
        host.until(() -> list.getAdapter().getItemCount() == 1 && "Morning Rain".equals(title(list, 0)));
        // The same fragment and list got the second query's results, so the new search reuses the
        // shown results fragment.
        assertTrue(results.isVisible());
        a.onBackPressed();
        host.idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT").isVisible());
        // Back removes the search fragment from the manager entirely, not just hides it.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT"));
        // the recent queries the search view suggests
        List<String> recent = new ArrayList<>();
        host.until(() -> {
            // Cleared on each pass because this condition is a lambda that may be evaluated again;
            // otherwise rows from earlier passes would pile up.
            recent.clear();
            // Queries the suggestion provider at the standard suggest-query path and reads the
            // SUGGEST_COLUMN_TEXT_1 column of each row.
            try (Cursor q = a.getContentResolver().query(Uri.parse("content://player.wikitroop.wikiseda.searchsuggestion/"
                    + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{""}, null)) {
                while (q.moveToNext())
                    recent.add(q.getString(q.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
            // Exactly two rows, one per submitted query, with neither stored twice.
            return recent.size() == 2;
        });
        // Sorted with natural order because the provider's row order is not part of what is
        // checked.
        recent.sort(null);
        assertEquals(List.of("paper", "rain"), recent);
    }

    /** The title of row i, or null while that row is not (yet) a list item. */
    private static String title(RecyclerView list, int i) {
        // getChildAt indexes laid-out children, so i matches the adapter position only while the
        // list is scrolled to its top, as it is here.
        TextView title = list.getChildCount() > i ? list.getChildAt(i).findViewById(R.id.tv_list_item_sub_title) : null;
        return title == null ? null : title.getText().toString();
    }
}
