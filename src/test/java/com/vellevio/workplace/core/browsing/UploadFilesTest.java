/*
 * Uploads two device files, picked in the file-picker dialog, into the remote pdf folder. It then
 * checks that a folder made read-only on the server offers no New action. The picker is reached
 * through the New menu and the chooser dialog's file-picker entry. tap selects picker rows by
 * name, first to enter the folder and then to choose files.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.menu;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.FilePickerDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.NewChooserDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest extends TransferTestBase {

    @Test
    public void pickedDeviceFilesAreUploadedIntoTheCurrentFolderButNoUploadIsOfferedInAReadOnlyFolder() throws Exception {
        // Earlier tests leave files on the device: the picked ones lie in a folder of their own.
        File folder = Files.createTempDirectory(local.toPath(), "pick").toFile();
        Files.writeString(new File(folder, "a.txt").toPath(), "first");
        // The exact byte count, 7 × 1024 × 1024 + 5 = 7,340,037, is compared after the upload, so
        // a short or long copy shows up.
        Files.write(new File(folder, "big.bin").toPath(), new byte[7 * 1024 * 1024 + 5]);
        new File(server.getRoot(), "pdf/locked").mkdir();
        // The locked folder is made read-only on disk; it is opened at the end to check that New
        // is hidden there.
        new File(server.getRoot(), "pdf/locked").setWritable(false);
        Activity browsing = logOn();
        settle();
        open(browsing, "pdf");
        menu(browsing, R.id.action_new);
        dialog(browsing, NewChooserDialogFragment.FRAGMENT_TAG).findViewById(R.id.file_picker).performClick();
        settle();
        AlertDialog picker = dialog(browsing, FilePickerDialogFragment.FRAGMENT_TAG);
        // The first tap enters the pick folder. After settling, the same list shows that folder's
        // files.
        tap(picker.findViewById(R.id.folder_list), folder.getName());
        settle();
        ListView files = picker.findViewById(R.id.folder_list);
        tap(files, "a.txt");
        tap(files, "big.bin");
        press(picker, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("first", Files.readString(new File(server.getRoot(), "pdf/a.txt").toPath()));
        assertEquals(7 * 1024 * 1024 + 5, new File(server.getRoot(), "pdf/big.bin").length());
        assertTrue(names(browsing).contains("big.bin"));
        // At least one notification must have been posted by the upload.
        assertFalse(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        open(browsing, "locked");
        // This checks visibility, so the action is expected to be removed rather than greyed out.
        assertFalse(shadowOf(browsing).getOptionsMenu().findItem(R.id.action_new).isVisible());
    }

    /** Taps the named row of the list, scrolled into view. */
    private static void tap(ListView list, String name) {
        // Every row with a matching name is clicked. If nothing matches, nothing happens and no
        // error is raised.
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileInfo) list.getItemAtPosition(i)).getName().equals(name)) {
                // setSelection scrolls the row into view. The forced layout then creates the child
                // views for the new scroll position.
                list.setSelection(i);
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                // Child views are indexed from the first visible row, so the adapter position is
                // shifted by getFirstVisiblePosition.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
    }
}
