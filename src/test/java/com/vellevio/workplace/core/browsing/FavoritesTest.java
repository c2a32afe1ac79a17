/*
 * Walks through starring items and listing them in the favorites view. The list is then filtered
 * with the search view, and each row's popup menu is used to unstar an item or to go to its parent
 * folder. favorites builds every row from the adapter, and itemMenu opens a row's popup menu.
 */
package com.vellevio.workplace.core.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends TransferTestBase {

    @Test
    public void starredItemsAreListedUnderFavoritesAndOpenFromThere() throws Exception {
        deliver(SharedProjectService.class);
        Activity browsing = logOn();
        settle();
        row(browsing, "Team").findViewById(R.id.favorite).performClick();
        settle();
        open(browsing, "Documents");
        row(browsing, "Welcome.txt").findViewById(R.id.favorite).performClick();
        settle();

        browsing.findViewById(R.id.favorites).performClick();
        settle();
        List<View> rows = favorites(browsing);
        assertEquals(2, rows.size());
        assertEquals("Team", text(rows.get(0), R.id.name));
        assertEquals("Welcome.txt", text(rows.get(1), R.id.name));
        // The parent column shows the folder holding the item, so a file starred inside Documents
        // must end with that name; the message argument prints the actual text on failure.
        assertTrue(text(rows.get(1), R.id.parent), text(rows.get(1), R.id.parent).endsWith("Documents"));

        rows.get(0).performClick();
        settle();
        // Opening the Team favorite lands in that folder, whose only entry is Minutes.
        assertEquals(List.of("Minutes"), names(browsing));
        // Starring and unstarring again leaves the list as it was.
        row(browsing, "Minutes").findViewById(R.id.favorite).performClick();
        settle();
        row(browsing, "Minutes").findViewById(R.id.favorite).performClick();
        settle();
        browsing.findViewById(R.id.favorites).performClick();
        settle();
        // Still two rows proves the second click undid the star on Minutes.
        assertEquals(2, favorites(browsing).size());
        MenuItem search = shadowOf(browsing).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("WEL", false);
        // The filter ignores case: WEL matches Welcome.txt.
        assertEquals("Welcome.txt", text(favorites(browsing).get(0), R.id.name));
        assertEquals(1, favorites(browsing).size());
        search.collapseActionView();
        // The main looper is idled before checking, so work queued by collapsing the search has
        // run.
        ShadowLooper.idleMainLooper();
        assertEquals(2, favorites(browsing).size());

        // Each favorite's menu removes it or goes to its parent folder.
        itemMenu(browsing, 0).performIdentifierAction(R.id.action_unfavorite, 0);
        settle();
        // The removal's answer asks for the list again.
        settle();
        // The server stores favorites as backslash-separated paths, and only the Welcome.txt entry
        // remains for the user.
        assertEquals(List.of("\\Documents\\Welcome.txt"), server.getFavorites(USER));
        assertEquals("Welcome.txt", text(favorites(browsing).get(0), R.id.name));
        itemMenu(browsing, 0).performIdentifierAction(R.id.action_go_to_parent, 0);
        settle();
        assertTrue(names(browsing).toString(), names(browsing).containsAll(List.of("notes.csv", "Welcome.txt")));
    }

    /**
     * Clicks the menu button on the visible row at that position and returns the menu of the popup
     * that click opened, as Robolectric records it.
     */
    private static Menu itemMenu(Activity browsing, int position) {
        ((ListView) browsing.findViewById(R.id.list)).getChildAt(position).findViewById(R.id.menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * A fresh view is built for every adapter position rather than read from visible children, so
     * rows off screen are included too.
     */
    private static List<View> favorites(Activity browsing) {
        ListView list = browsing.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }
}
