/*
 * Covers zipping two items, unzipping an archive, unzipping from inside an archive, and PDF export
 * through a server job. A second test checks that a failed export's message appears as a toast.
 * FileStatusService is delivered before logon so that export jobs get polled. busy scans the rows
 * for a busy entry, and both waiting loops allow at most 150 × 100 ms, about 15 seconds. The class
 * runs on a screen 1600dp high.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Toast;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ZipExportTest extends BrowsingTestBase {

    @Test
    public void zipsSeveralItemsUnzipsAnArchiveAndExportsToPdf() throws Exception {
        deliver(FileStatusService.class);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, "notes.csv");
        longPress(browsing, "Welcome.txt");
        contextAction(browsing, R.id.action_zip);
        settle();
        // The zip of the two selected rows takes its name from the first one pressed, notes.zip.
        // The list is passed as the failure message.
        assertTrue(names(browsing).toString(), names(browsing).contains("notes.zip"));
        assertTrue(new File(server.getRoot(), "Documents/notes.zip").isFile());

        longPress(browsing, "archive.zip");
        contextAction(browsing, R.id.action_unzip);
        settle();
        // Unzipping archive.zip produces a folder named archive.
        assertTrue(names(browsing).toString(), names(browsing).contains("archive"));

        // Inside an archive, "unzip" extracts the archive it came from and goes back.
        open(browsing, "notes.zip");
        menu(browsing, R.id.action_inside_unzip);
        settle();
        // After going back, Documents holds the extracted notes folder and still lists
        // Welcome.txt.
        assertTrue(names(browsing).toString(), names(browsing).containsAll(List.of("notes", "Welcome.txt")));

        // The server now answers with a job the app polls; the busy row shows until it is done.
        server.setAsyncJobs(true);
        longPress(browsing, "Welcome.txt");
        contextAction(browsing, R.id.action_export_to_pdf);
        settle();
        // The busy row must appear as soon as the export request has settled, before any polling.
        assertTrue(names(browsing).toString(), busy(browsing));
        pollStatus(browsing);
        assertFalse(busy(browsing));
        assertTrue(names(browsing).contains("Welcome.pdf"));
    }

    /**
     * Returns true if any row's FileInfo reports busy; an empty list gives false.
     */
    private boolean busy(Activity browsing) {
        ListView list = browsing.findViewById(R.id.browser_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileInfo) list.getItemAtPosition(i)).isBusy()) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the status service has seen the job end and the list has refreshed. */
    private void pollStatus(Activity browsing) throws Exception {
        // The loop returns early once no row is busy. It does not fail by itself: a timeout
        // surfaces in the assertFalse that follows.
        for (int i = 0; i < 150 && busy(browsing); i++) {
            Thread.sleep(100);
            settle();
        }
    }

    @Test
    public void aFailedExportShowsItsMessage() throws Exception {
        deliver(FileStatusService.class);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        server.setAsyncJobs(true);
        server.setJobFailure(5);
        longPress(browsing, "Welcome.txt");
        contextAction(browsing, R.id.action_export_to_pdf);
        settle();

        // The status service polls the job until it ends; its failure comes back as a toast.
        String message = context.getString(R.string.ntf_pdf_export_failed, "Welcome.txt");
        // The loop waits until the latest toast's details match the message. details gives null
        // while no toast exists, so the comparison is safe before the first one.
        for (int i = 0; i < 150 && !message.equals(details(ShadowToast.getLatestToast())); i++) {
            Thread.sleep(100);
            settle();
        }
        assertEquals(message, details(ShadowToast.getLatestToast()));
        // The same toast must carry the error title.
        assertEquals(context.getString(R.string.ntf_title_error), text(ShadowToast.getLatestToast().getView(), R.id.tv_title));
    }

    /**
     * A null toast gives null, not an exception.
     */
    private static String details(Toast toast) {
        return toast == null ? null : text(toast.getView(), R.id.tv_details);
    }
}
