/*
 * Checks that selected server files sent through the quick target land in the device's Downloads
 * folder with the same contents, and that a name already taken there is not overwritten.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TransferTestBase {

    @Test
    public void serverFilesGoToTheDownloadsFolderThroughTheQuickTarget() throws Exception {
        Files.writeString(new File(server.getRoot(), "Documents/README").toPath(), "new");
        File downloads = new File(local, Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A README already in Downloads forces the name clash that the last two assertions check.
        Files.writeString(new File(downloads, "README").toPath(), "old");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, "notes.csv");
        longPress(browsing, "Welcome.txt");
        longPress(browsing, "README");
        smartfile(browsing).findViewById(R.id.quick_target).performClick();
        settle();
        // Each downloaded file must read the same as its server copy.
        for (String name : new String[]{"notes.csv", "Welcome.txt"}) {
            assertEquals(Files.readString(new File(server.getRoot(), "Documents/" + name).toPath()),
                    Files.readString(new File(downloads, name).toPath()));
        }
        // A name without an extension that is taken gets a number at its end.
        assertEquals("old", Files.readString(new File(downloads, "README").toPath()));
        // The earlier README keeps its contents, and the new one is saved with " - 1" after the
        // name.
        assertEquals("new", Files.readString(new File(downloads, "README - 1").toPath()));
    }
}
