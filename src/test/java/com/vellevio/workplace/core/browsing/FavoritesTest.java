package com.vellevio.workplace.core.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(text(rows.get(1), R.id.parent), text(rows.get(1), R.id.parent).endsWith("Documents"));

        rows.get(0).performClick();
        settle();
        assertEquals(List.of("Minutes"), names(browsing));
        // Starring and unstarring again leaves the list as it was.
        row(browsing, "Minutes").findViewById(R.id.favorite).performClick();
        settle();
        row(browsing, "Minutes").findViewById(R.id.favorite).performClick();
        settle();
        browsing.findViewById(R.id.favorites).performClick();
        settle();
        assertEquals(2, favorites(browsing).size());
    }

    private static List<View> favorites(Activity browsing) {
        ListView list = browsing.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }
}
