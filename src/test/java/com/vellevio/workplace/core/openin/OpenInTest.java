/*
 * Checks the open-in flow from the browsing list to another app. The test writes a text file into
 * the test server's Documents folder, logs on, opens that folder, long-presses the file and picks
 * the open-in context action. The chooser dialog lists the apps that install placed in the shadow
 * package manager. The test reads the chooser's labels, picks the viewer and checks the intent
 * handed to it. The file is downloaded into the Downloads folder of the device storage and handed
 * over as a FileProvider content URI, so external storage is pointed at the local folder before
 * logging on.
 */
package com.vellevio.workplace.core.openin;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.TransferTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OpenInTest extends TransferTestBase {

    @Test
    public void aServerFileIsDownloadedAndHandedToTheChosenAppAsAContentUri() throws Exception {
        // The device storage is where Path has it (AppTestBase has cleared FileProvider's roots).
        ShadowEnvironment.setExternalStorageDirectory(local.toPath());
        // Maps the txt extension to text/plain, the type the viewer's filter accepts and the type
        // the handed intent must carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // The viewer accepts only ACTION_VIEW for text/plain, and its ComponentName is kept to
        // check which app was started.
        ComponentName viewer = install("com.example.viewer", "Text Viewer", Intent.ACTION_VIEW, "text/plain");
        // The mailer filters only ACTION_SEND, yet the chooser below is still expected to list it.
        install("com.example.mailer", "Mailer", Intent.ACTION_SEND, "*/*");
        // The nanoTime suffix keeps this name apart from any file of the same name on the server
        // or in Downloads.
        String name = "open-" + System.nanoTime() + ".txt";
        Files.writeString(new File(server.getRoot(), "Documents/" + name).toPath(), "to be opened");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, name);
        contextAction(browsing, R.id.action_open_in);

        // The chooser's content view is a ListView; each row's label is read from tv_activity_name
        // by building the row through the adapter.
        ListView apps = (ListView) shadowOf(dialog(browsing, ResolvingActivityDialog.TAG)).getView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) {
            labels.add(((TextView) apps.getAdapter().getView(i, null, apps).findViewById(R.id.tv_activity_name)).getText().toString());
        }
        // The labels come in alphabetical order, so the viewer sits at position 1.
        assertEquals(Arrays.asList("Mailer", "Text Viewer"), labels);
        // Clicks position 1 (id 1), the Text Viewer row; no row view is needed to start the click.
        apps.performItemClick(null, 1, 1);
        // Lets the download finish before the started intent is read.
        settle();

        Intent handed = shadowOf(browsing).getNextStartedActivity();
        assertEquals(viewer, handed.getComponent());
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("text/plain", handed.getType());
        File downloaded = new File(local, Environment.DIRECTORY_DOWNLOADS + "/" + name);
        // The URI is rebuilt with the same FileProvider authority over the downloaded file's path,
        // so the two match only if the file was saved in Downloads under the same name.
        assertEquals(FileProvider.getUriForFile(context, "com.vellevio.workplace.core.fileprovider", downloaded), handed.getData());
        assertEquals("to be opened", Files.readString(downloaded.toPath()));
    }

    /** Another app on the device, with a launcher entry and an activity for the action and type. */
    private ComponentName install(String pkg, String label, String action, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent returns the registered ActivityInfo, and the chooser label is
        // set on that object.
        pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
        // A MAIN/LAUNCHER filter gives the app a launcher entry.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(activity, launcher);
        IntentFilter filter = new IntentFilter(action, type);
        // Android delivers implicit intents only to filters that include CATEGORY_DEFAULT, so
        // without this line the app would not match the action and type.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(activity, filter);
        return activity;
    }
}
