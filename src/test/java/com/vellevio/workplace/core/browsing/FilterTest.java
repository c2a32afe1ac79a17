/*
 * Checks that typing into the search view narrows the Documents listing to entries whose names
 * contain the text, ignoring case. A query with no match shows the search empty state, and
 * collapsing the search brings back the full listing.
 */
package com.vellevio.workplace.core.browsing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FilterTest extends BrowsingTestBase {

    @Test
    public void theSearchViewShowsTheEntriesWhoseNameHoldsTheText() throws Exception {
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        MenuItem search = shadowOf(browsing).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        // RE matches only Report.pdf, and the lowercase o matches three names, so the match
        // ignores case and may sit anywhere in the name.
        searchView.setQuery("RE", false);
        assertEquals(Collections.singletonList("Report.pdf"), names(browsing));
        searchView.setQuery("o", false);
        assertEquals(Arrays.asList("notes.csv", "Report.pdf", "Welcome.txt"), names(browsing));

        // No match shows the search-empty state.
        searchView.setQuery("xyz", false);
        assertEquals(Collections.emptyList(), names(browsing));
        assertEquals(View.VISIBLE, browsing.findViewById(R.id.search_empty_state_layout).getVisibility());
        assertEquals("No entry matches your search.", message(browsing.findViewById(R.id.search_empty_state_layout)));

        search.collapseActionView();
        // The main looper is idled first, so the listing reset queued by collapsing has run and
        // the empty state is hidden again.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("archive.zip", "notes.csv", "Report.pdf", "Welcome.txt"), names(browsing));
        assertEquals(View.GONE, browsing.findViewById(R.id.search_empty_state_layout).getVisibility());
    }
}
