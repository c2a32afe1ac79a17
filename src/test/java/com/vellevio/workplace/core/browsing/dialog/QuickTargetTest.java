/*
 * Checks the smart-filing quick target for a single device file. A name the server already holds
 * in Team/Minutes gets the save-back target, which writes into that folder. A name the server does
 * not know gets the quick-upload target, which writes into the server's upload folder. Names carry
 * System.nanoTime so files left in shared storage by other tests cannot match.
 */
package com.vellevio.workplace.core.browsing.dialog;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.TransferTestBase;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickTargetTest extends TransferTestBase {

    @Test
    public void aSingleDeviceFileGoesBackWhereTheServerHasItsNameOtherwiseToTheUploadFolder() throws Exception {
        String known = "minutes-" + System.nanoTime() + ".txt";
        String unknown = "unknown-" + System.nanoTime() + ".txt";
        Files.writeString(new File(server.getRoot(), "Team/Minutes/" + known).toPath(), "old");
        String folder = "Filing-" + System.nanoTime();
        new File(local, folder).mkdirs();
        Files.writeString(new File(local, folder + "/" + known).toPath(), "new");
        Files.writeString(new File(local, folder + "/" + unknown).toPath(), "other");
        // The server's upload folder is created beforehand, since the quick upload writes into it.
        new File(server.getRoot(), "upload").mkdirs();
        Activity browsing = logOn();
        settle();
        browsing.findViewById(R.id.local).performClick();
        settle();
        open(browsing, folder);

        assertEquals(context.getString(R.string.flp_dlg_save_back), quickTarget(browsing, known));
        // Only the contents of Team/Minutes are checked, so the test holds whether the saved file
        // replaces the old one or sits beside it.
        assertTrue(contents(new File(server.getRoot(), "Team/Minutes")).contains("new"));

        assertEquals(context.getString(R.string.flp_dlg_quick_upload), quickTarget(browsing, unknown));
        assertEquals("other", Files.readString(new File(server.getRoot(), "upload/" + unknown).toPath()));
        // The device folder is removed so that later tests do not list these files.
        FileUtils.deleteDirectory(new File(local, folder));
    }

    /** Files the device file through the smart-filing dialog's quick target; returns the target's title. */
    private String quickTarget(Activity browsing, String name) throws Exception {
        // Long pressing selects just this file before smart filing opens.
        longPress(browsing, name);
        AlertDialog smartfile = smartfile(browsing);
        // Settling lets the dialog fill in its quick target before the title is read.
        settle();
        String title = ((TextView) smartfile.findViewById(R.id.quick_target_title)).getText().toString();
        smartfile.findViewById(R.id.quick_target).performClick();
        settle();
        return title;
    }

    /**
     * Reads the text of every file in the folder, in listFiles order.
     */
    private static List<String> contents(File folder) throws Exception {
        List<String> contents = new ArrayList<>();
        for (File file : folder.listFiles()) {
            contents.add(Files.readString(file.toPath()));
        }
        return contents;
    }
}
