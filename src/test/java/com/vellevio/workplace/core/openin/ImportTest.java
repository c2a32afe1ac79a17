package com.vellevio.workplace.core.openin;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.TransferTestBase;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class ImportTest extends TransferTestBase {

    @Test
    public void filesSentByAnotherAppAreCopiedInAndFiledToTheServer() throws Exception {
        // The device storage is where Path has it (AppTestBase has cleared FileProvider's roots).
        ShadowEnvironment.setExternalStorageDirectory(local.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Path keeps the secure storage root of the first test's application, where the files are copied in.
        Field root = Path.AbstractLocal.class.getDeclaredField("CACHE_ROOT");
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        unsafe.putObject(unsafe.staticFieldBase(root), unsafe.staticFieldOffset(root), context.getFilesDir().getAbsolutePath() + "/cortado/");
        new File(server.getRoot(), "upload").mkdirs();
        String a = "sent-a-" + System.nanoTime() + ".txt";
        String b = "sent-b-" + System.nanoTime() + ".txt";
        Activity browsing = logOn();
        settle();

        // Another app shares two files through its content provider.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(context, OpenFileWithActivity.class);
        send.setClipData(ClipData.newRawUri(null, shared(a, "first")));
        send.getClipData().addItem(new ClipData.Item(shared(b, "second")));
        // Robolectric records the smart-filing dialog's binding as a started service.
        deliver(SharedProjectService.class);
        browsing = follow(launch(send));
        dialog(browsing, SmartfileDialogFragment.TAG)
                .findViewById(R.id.quick_target).performClick();
        settle();
        assertEquals("first", Files.readString(new File(server.getRoot(), "upload/" + a).toPath()));
        assertEquals("second", Files.readString(new File(server.getRoot(), "upload/" + b).toPath()));
        FileUtils.deleteDirectory(new File(local, "Sent"));

        // A file that is gone is refused with a hint.
        follow(launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(local, "gone.txt"))).setClass(context, OpenFileWithActivity.class)));
        assertEquals(context.getString(R.string.opi_error_no_path), ShadowToast.getTextOfLatestToast());
    }

    /** A device file handed out as a content URI, as a file manager does. */
    private Uri shared(String name, String text) throws Exception {
        File file = new File(local, "Sent/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return FileProvider.getUriForFile(context, "com.vellevio.workplace.core.fileprovider", file);
    }
}
