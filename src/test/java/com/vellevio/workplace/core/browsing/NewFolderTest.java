/*
 * Creates a folder through the new-item flow at the server root and then at the device root. On
 * the server the name dialog's checks are tried with a taken name in other case, a name with a
 * colon and a name starting with a dot. On the device the folder gets a unique name. Each success
 * is confirmed in the listing and on disk.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.dialog;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.menu;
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
import com.vellevio.workplace.core.browsing.dialog.NewChooserDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewFolderTest extends BrowsingTestBase {

    @Test
    public void newFolderIsMadeOnTheServerAndOnTheDeviceButNotUnderARefusedName() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity browsing = logOn();
        settle();
        menu(browsing, R.id.action_new);
        // At the server root the new chooser offers a folder entry; on the device pane the action
        // goes straight to the name dialog, as the second half shows.
        dialog(browsing, NewChooserDialogFragment.FRAGMENT_TAG).findViewById(R.id.new_folder).performClick();
        AlertDialog name = dialog(browsing, EditTextDialogFragment.CLASS_NAME);
        // type returns the dialog's error text, or null once the name is accepted; team is refused
        // because Team exists, so the existence check ignores case.
        assertEquals(context.getString(R.string.brw_folder_already_exists), type(name, "team"));
        assertEquals(context.getString(R.string.brw_input_invalid_characters), type(name, "Q1:Q2"));
        assertEquals(context.getString(R.string.brw_input_starts_invalid), type(name, ".Projects"));
        assertNull(type(name, "Projects"));
        press(name, DialogInterface.BUTTON_POSITIVE);
        settle();
        // Projects sorts among the existing folders without regard to case, after pdf and Pictures
        // and before Team.
        assertEquals(Arrays.asList("Documents", "pdf", "Pictures", "Projects", "Team"), names(browsing));
        assertTrue(new File(server.getRoot(), "Projects").isDirectory());

        browsing.findViewById(R.id.local).performClick();
        settle();
        menu(browsing, R.id.action_new);
        name = dialog(browsing, EditTextDialogFragment.CLASS_NAME);
        // Earlier tests leave folders on the device.
        String trip = "Trip" + System.nanoTime();
        assertNull(type(name, trip));
        press(name, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(names(browsing).contains(trip));
        assertTrue(new File(((Path.AbstractLocal) Path.localRoot()).getFullPath(), trip).isDirectory());
    }
}
