/*
 * Drives the delete of several selected entries through the confirmation dialog, first in the
 * server's Documents folder and then at the device's local root. Cancelling must leave all four
 * Documents entries. Confirming must remove the two selected files from the list and from the
 * server's disk. On the device side a plain file and a folder holding only a hidden file must both
 * go.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest extends BrowsingTestBase {

    @Test
    public void deleteRemovesTheChosenEntriesOnceConfirmed() throws Exception {
        // The device root is read and written below, so both storage permissions are granted
        // before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device root is taken from Path so the files made here are where the local pane lists
        // them.
        File local = new File(((Path.AbstractLocal) Path.localRoot()).getFullPath());
        Files.writeString(new File(local, "old.txt").toPath(), "old");
        File oldFolder = new File(local, "oldFolder");
        oldFolder.mkdir();
        // The empty .nomedia file leaves the folder non-empty, with only a hidden entry.
        Files.writeString(new File(oldFolder, ".nomedia").toPath(), "");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        // Each long press adds to the selection, giving the two entries counted in the message
        // below.
        longPress(browsing, "notes.csv");
        longPress(browsing, "Welcome.txt");

        // Cancelling the confirmation deletes nothing.
        contextAction(browsing, R.id.action_delete);
        press(dialog(browsing, ConfirmDeleteDialogFragment.TAG), DialogInterface.BUTTON_NEGATIVE);
        settle();
        // Documents holds four entries, the two selected ones plus archive.zip and Report.pdf.
        assertEquals(4, names(browsing).size());

        contextAction(browsing, R.id.action_delete);
        AlertDialog confirm = dialog(browsing, ConfirmDeleteDialogFragment.TAG);
        // The confirmation text is the format string filled with the selection count, here 2.
        assertEquals(String.format(context.getString(R.string.brw_del_multiple_files), 2),
                shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(Arrays.asList("archive.zip", "Report.pdf"), names(browsing));
        assertFalse(new File(server.getRoot(), "Documents/notes.csv").exists());

        // Switches to the device pane, where the same delete flow acts on local files.
        browsing.findViewById(R.id.local).performClick();
        settle();
        longPress(browsing, "old.txt");
        longPress(browsing, "oldFolder");
        contextAction(browsing, R.id.action_delete);
        press(dialog(browsing, ConfirmDeleteDialogFragment.TAG), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(names(browsing).contains("old.txt"));
        assertFalse(new File(local, "old.txt").exists());
        // A folder holding a hidden file is deleted whole.
        assertFalse(names(browsing).contains("oldFolder"));
        assertFalse(oldFolder.exists());
    }
}
