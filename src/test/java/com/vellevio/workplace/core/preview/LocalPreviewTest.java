/*
 * Checks previews of files on the device rather than on the server. The test clears FileProvider's
 * cached roots, points external storage at the local folder and registers a text viewer. It then
 * copies the server's sample photo and writes a short memo into the local folder, logs on and
 * switches the browsing list to device files. The photo must render as a page with the photo's
 * aspect ratio. The memo must land on the cannot-preview screen, whose tap opens the chooser and
 * hands the memo to the viewer as a FileProvider URI.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.openin.ResolvingActivityDialog;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;
import com.vellevio.workplace.core.preview.widget.DocumentPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalPreviewTest extends PreviewTestBase {

    @Test
    public void aDeviceImageShowsAndAnotherDeviceFileOpensInAnotherAppFromTheCannotPreviewScreen() throws Exception {
        // FileProvider keeps the roots of the first test that used it; the device storage root is kept from the first test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // FileProvider resolves the memo's path against external storage, so the storage root must
        // be the local folder.
        ShadowEnvironment.setExternalStorageDirectory(local.toPath());
        // Gives the memo the text/plain type that the viewer's filter accepts.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // The viewer gets a launcher entry and a VIEW filter for text/plain. CATEGORY_DEFAULT is
        // required before Android delivers implicit intents to it.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Creates the local folder so that the copy and the write below have a target.
        local.mkdirs();
        // REPLACE_EXISTING keeps Files.copy from throwing FileAlreadyExistsException when a copy
        // is already there.
        Files.copy(new File(server.getRoot(), "Pictures/photo.png").toPath(), new File(local, "preview-photo.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File memo = new File(local, "preview-memo.txt");
        Files.writeString(memo.toPath(), "A memo");
        Activity browsing = logOn();
        settle();
        // Switches the browsing list from server files to the device's files.
        browsing.findViewById(R.id.local).performClick();
        settle();

        PreviewActivity photo = preview(browsing, "preview-photo.png");
        // The page is a placeholder until it is loaded, so the test waits for a
        // DefaultDocumentPage.
        await(() -> page(photo, 0) instanceof DefaultDocumentPage);
        DocumentPage page = page(photo, 0);
        // Cross-multiplying checks a 4:3 shape without integer division: a page 400 wide and 300
        // high gives 640*300 = 480*400 = 192000.
        assertEquals(640 * page.getHeight(), 480 * page.getWidth());
        // Goes back, then follow picks up the browsing activity again.
        photo.onBackPressed();
        follow(photo);

        PreviewActivity other = preview(browsing, "preview-memo.txt");
        assertTrue(other.findViewById(R.id.rl_cannot_previewed).isShown());
        assertEquals("This file cannot be previewed. Tap to open it in another app.", message(other.findViewById(R.id.rl_cannot_previewed)));
        assertEquals("preview-memo.txt", text(other.findViewById(R.id.footer_view), R.id.file_name));
        // The memo "A memo" is 6 characters, so its size is shown as 6 B.
        assertEquals("6 B", text(other.findViewById(R.id.footer_view), R.id.file_size));
        ((View) other.findViewById(R.id.rl_cannot_previewed).getParent()).performClick();
        // Runs the posted work so that the chooser fragment is committed and can be found by its
        // tag.
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) other.getSupportFragmentManager().findFragmentByTag(ResolvingActivityDialog.TAG);
        ListView apps = (ListView) shadowOf((android.app.AlertDialog) chooser.getDialog()).getView();
        // The viewer is the only app this test registers, so it is expected at row 0.
        apps.performItemClick(null, 0, 0);
        Intent handed = shadowOf(other).getNextStartedActivity();
        assertEquals(viewer, handed.getComponent());
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        // The memo itself is handed over, not a downloaded copy, so the URI is built from the
        // memo's own file.
        assertEquals(FileProvider.getUriForFile(context, "com.vellevio.workplace.core.fileprovider", memo), handed.getData());
    }
}
