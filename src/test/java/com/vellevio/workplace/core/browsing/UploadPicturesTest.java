/*
 * Uploads two of three device pictures into Documents through the image picker and checks the
 * toast that follows. The pictures lie in a fresh temp folder under the device Pictures folder.
 * The picker entry starts a chooser activity that follow returns. The list rows are matched as
 * plain strings, and button1 confirms, after which follow must lead back to the browsing activity.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.NewChooserDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadPicturesTest extends TransferTestBase {

    @Test
    public void chosenPicturesAreUploadedWithTheirToast() throws Exception {
        // Earlier tests leave pictures on the device: these get names of their own.
        File pictures = new File(local, Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The temp folder's generated name is reused as the file-name prefix, so only this test's
        // pictures match the rows picked below.
        String tag = Files.createTempDirectory(pictures.toPath(), "shots").toFile().getName();
        for (String name : new String[]{tag + "-1.jpg", tag + "-2.png", tag + "-3.jpg"}) {
            // Each picture holds the bytes of its own name, so the uploaded content can be
            // compared with name.getBytes().
            Files.write(new File(pictures, tag + "/" + name).toPath(), name.getBytes());
        }
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        menu(browsing, R.id.action_new);
        dialog(browsing, NewChooserDialogFragment.FRAGMENT_TAG).findViewById(R.id.image_picker).performClick();
        Activity chooser = follow(browsing);
        ListView list = chooser.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared to bare file names, and the click passes no view, only the
            // position.
            if (list.getItemAtPosition(i).equals(tag + "-1.jpg") || list.getItemAtPosition(i).equals(tag + "-2.png")) {
                list.performItemClick(null, i, i);
            }
        }
        chooser.findViewById(android.R.id.button1).performClick();
        // Confirming the chooser returns to the browsing activity.
        assertEquals(browsing, follow(chooser));
        settle();
        for (String name : new String[]{tag + "-1.jpg", tag + "-2.png"}) {
            assertArrayEquals(name.getBytes(), Files.readAllBytes(new File(server.getRoot(), "Documents/" + name).toPath()));
        }
        // The third picture was not chosen and must not reach the server.
        assertFalse(new File(server.getRoot(), "Documents/" + tag + "-3.jpg").exists());
        // The toast is a custom one, with the upload message in its tv_details view.
        assertTrue(ShadowToast.showedCustomToast(context.getString(R.string.flp_image_picker_picture_uploaded), R.id.tv_details));
    }
}
