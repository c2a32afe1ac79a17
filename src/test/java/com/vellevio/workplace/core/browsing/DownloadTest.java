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
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, "notes.csv");
        longPress(browsing, "Welcome.txt");
        smartfile(browsing).findViewById(R.id.quick_target).performClick();
        settle();
        File downloads = new File(local, Environment.DIRECTORY_DOWNLOADS);
        for (String name : new String[]{"notes.csv", "Welcome.txt"}) {
            assertEquals(Files.readString(new File(server.getRoot(), "Documents/" + name).toPath()),
                    Files.readString(new File(downloads, name).toPath()));
        }
    }
}
