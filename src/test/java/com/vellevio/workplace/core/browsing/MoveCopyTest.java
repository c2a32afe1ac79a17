/*
 * Exercises the move and copy dialog in three directions. Server to server goes through a folder
 * created inside the dialog, device to server through the quick target, and device to device
 * through the browse pane. Each step is checked on the stub server's disk or at the device's local
 * root. pick opens a folder in the dialog's browse pane and pulls back a pane index that
 * Robolectric leaves past the end.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.press;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoveCopyTest extends TransferTestBase {

    @Test
    public void itemsEndInTheChosenTargetOnTheServerAndOnTheDevice() throws Exception {
        Files.writeString(new File(local, "x.txt").toPath(), "x");
        Files.writeString(new File(local, "y.txt").toPath(), "y");
        new File(local, "Trip").mkdirs();
        // The server's upload folder is where the quick target sends device files, as the asserts
        // below read from it.
        new File(server.getRoot(), "upload").mkdirs();
        Activity browsing = logOn();
        settle();

        // server to server: moved into a folder made inside the dialog
        open(browsing, "Documents");
        longPress(browsing, "notes.csv");
        longPress(browsing, "Welcome.txt");
        AlertDialog smartfile = smartfile(browsing);
        // Browse opens the folder panes, and remote points them at the server.
        smartfile.findViewById(R.id.browse).performClick();
        settle();
        smartfile.findViewById(R.id.remote).performClick();
        settle();
        pick(smartfile, "Team");
        // The new folder is created inside Team, the pane picked last, and is then picked as the
        // move target.
        smartfile.findViewById(R.id.new_folder).performClick();
        AlertDialog name = dialog(browsing, EditTextDialogFragment.CLASS_NAME);
        type(name, "Moved");
        press(name, DialogInterface.BUTTON_POSITIVE);
        settle();
        pick(smartfile, "Moved");
        // Moving takes both files out of Documents, leaving only the two entries not selected.
        smartfile.findViewById(R.id.button_move).performClick();
        settle();
        assertEquals(Arrays.asList("archive.zip", "Report.pdf"), names(browsing));
        assertTrue(new File(server.getRoot(), "Team/Moved/notes.csv").isFile());
        assertTrue(new File(server.getRoot(), "Team/Moved/Welcome.txt").isFile());

        // device to server: several device files go to the server's upload folder
        browsing.findViewById(R.id.local).performClick();
        settle();
        longPress(browsing, "x.txt");
        longPress(browsing, "y.txt");
        smartfile(browsing).findViewById(R.id.quick_target).performClick();
        settle();
        assertEquals("x", Files.readString(new File(server.getRoot(), "upload/x.txt").toPath()));
        assertEquals("y", Files.readString(new File(server.getRoot(), "upload/y.txt").toPath()));

        // device to device: copied into a device folder
        longPress(browsing, "x.txt");
        smartfile = smartfile(browsing);
        settle();
        smartfile.findViewById(R.id.browse).performClick();
        settle();
        smartfile.findViewById(R.id.local).performClick();
        settle();
        pick(smartfile, "Trip");
        // Copy leaves the source in place, which the last assertion confirms.
        smartfile.findViewById(R.id.button_copy).performClick();
        settle();
        assertEquals("x", Files.readString(new File(local, "Trip/x.txt").toPath()));
        assertTrue(new File(local, "x.txt").isFile());
    }

    /** Opens the named folder in the dialog's browse pane. */
    private void pick(AlertDialog smartfile, String name) throws InterruptedException {
        ListView list = smartfile.findViewById(R.id.folder_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row whose FileInfo name matches is clicked; its view is built from the adapter,
            // so it need not be on screen.
            if (((FileInfo) list.getItemAtPosition(i)).getName().equals(name)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        // Robolectric's ViewAnimator keeps its shown index when the pane before it is removed,
        // where Android's moves it down with the pane.
        ViewAnimator panes = smartfile.findViewById(R.id.view_animator);
        // Clamping to the last pane makes an index left past the end point at the newest pane, the
        // folder just opened.
        if (panes.getDisplayedChild() >= panes.getChildCount()) {
            panes.setDisplayedChild(panes.getChildCount() - 1);
        }
        settle();
    }
}
