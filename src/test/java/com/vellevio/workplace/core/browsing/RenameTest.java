/*
 * Drives the rename context action through the browsing screen, first on a remote file in
 * Documents and then on a file in device storage. Each rename follows the same steps: long press
 * the row, pick the rename action, get the name dialog, type candidate names, and press the
 * positive button. The typed names are checked against the message each one produces. After each
 * rename the test checks both the refreshed list and the file on disk, either under the server's
 * root folder or in device storage.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.press;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RenameTest extends BrowsingTestBase {

    @Test
    public void renameMovesTheEntryWithinItsFolderOnTheServerAndOnTheDevice() throws Exception {
        // Storage permissions are granted before the device file is written and the device view is
        // opened, so the device listing can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File local = new File(((Path.AbstractLocal) Path.localRoot()).getFullPath());
        Files.writeString(new File(local, "plan.txt").toPath(), "plan");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, "notes.csv");
        contextAction(browsing, R.id.action_rename);
        AlertDialog name = dialog(browsing, EditTextDialogFragment.CLASS_NAME);
        // type returns the dialog's message. "WELCOME.TXT" differs from the existing Welcome.txt
        // only in case and is still refused as existing.
        assertEquals(context.getString(R.string.brw_file_already_exists), type(name, "WELCOME.TXT"));
        assertEquals(context.getString(R.string.brw_input_ends_invalid), type(name, "values "));
        // A null message means the name is accepted. Typing "values" gives values.csv, so the
        // dialog edits the name while the .csv extension is kept.
        assertNull(type(name, "values"));
        press(name, DialogInterface.BUTTON_POSITIVE);
        settle();
        // The list stays in name order without regard to case, so values.csv takes the place
        // notes.csv held between Report.pdf and Welcome.txt.
        assertEquals(Arrays.asList("archive.zip", "Report.pdf", "values.csv", "Welcome.txt"), names(browsing));
        assertTrue(new File(server.getRoot(), "Documents/values.csv").isFile());

        browsing.findViewById(R.id.local).performClick();
        settle();
        longPress(browsing, "plan.txt");
        contextAction(browsing, R.id.action_rename);
        name = dialog(browsing, EditTextDialogFragment.CLASS_NAME);
        assertNull(type(name, "agenda.txt"));
        press(name, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(names(browsing).contains("agenda.txt"));
        // The renamed file still holds "plan", so the entry was moved rather than recreated empty.
        assertEquals("plan", Files.readString(new File(local, "agenda.txt").toPath()));
    }
}
