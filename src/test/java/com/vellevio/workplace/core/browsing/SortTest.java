/*
 * Checks that a sort chosen in the sort dialog is remembered for each folder on its own and
 * applied again when that folder is relisted. It also checks that sorting is disabled in an empty
 * folder. sortBy opens the dialog from the options menu, clicks the given option views in order,
 * confirms, and waits for the list.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.menu;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.SortDialogFragment;
import com.vellevio.workplace.core.browsing.sorting.SortManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SortTest extends BrowsingTestBase {

    /** The sort database is opened once per process, so later tests would inherit this test's sort. */
    @After
    public void clearSortPreferences() {
        SortManager.clearSortPreferences(context);
    }

    @Test
    public void sortIsKeptPerFolderAndAppliedWhenItIsListedAgain() throws Exception {
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        // The default order is by name, ascending, without regard to case: notes.csv comes before
        // Report.pdf.
        assertEquals(Arrays.asList("archive.zip", "notes.csv", "Report.pdf", "Welcome.txt"), names(browsing));
        sortBy(browsing, R.id.option_size, R.id.option_descending);
        assertEquals(Arrays.asList("Report.pdf", "archive.zip", "Welcome.txt", "notes.csv"), names(browsing));

        browsing.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Documents", "pdf", "Pictures", "Team"), names(browsing));
        // Only the direction is clicked here, so the parent keeps its name order and simply
        // reverses it.
        sortBy(browsing, R.id.option_descending);
        assertEquals(Arrays.asList("Team", "Pictures", "pdf", "Documents"), names(browsing));
        open(browsing, "Documents");
        // Documents comes back sorted by size, descending, so the change made in its parent did
        // not overwrite it.
        assertEquals(Arrays.asList("Report.pdf", "archive.zip", "Welcome.txt", "notes.csv"), names(browsing));

        // An empty folder has nothing to sort.
        browsing.onBackPressed();
        settle();
        open(browsing, "pdf");
        // The sort action is checked as disabled, not hidden.
        assertFalse(shadowOf(browsing).getOptionsMenu().findItem(R.id.action_sort).isEnabled());
    }

    /**
     * Each option is a view id clicked in turn, so one call can set both key and direction. The
     * settle after confirming waits for the relisting.
     */
    private void sortBy(Activity browsing, int... options) throws InterruptedException {
        menu(browsing, R.id.action_sort);
        AlertDialog sort = dialog(browsing, SortDialogFragment.TAG);
        for (int option : options) {
            sort.findViewById(option).performClick();
        }
        press(sort, DialogInterface.BUTTON_POSITIVE);
        settle();
    }
}
