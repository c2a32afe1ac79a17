/*
 * Opens the local device storage in the browsing screen and answers the storage permission request
 * both ways. A new empty folder is made under the local root. After access is granted it must be
 * listed; after the permission is revoked and opening the folder is denied, the denied-state
 * layout must show its message. answer launches the permission activity the browsing screen
 * started, checks which permission it asks for, grants it in the shadow when needed, delivers the
 * result and expects the activity to finish.
 */
package com.vellevio.commons.utils.RuntimePermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingTestBase;
import com.vellevio.workplace.core.browsing.path.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest extends BrowsingTestBase {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void theDeviceStorageIsShownOnceAccessIsGrantedAndExplainedWhenDenied() throws Exception {
        // The app's one instance stays registered on the event bus of the test that made it.
        ReflectionHelpers.setStaticField(CheckRuntimePermission.class, "instance", null);
        // A nanoTime suffix gives a folder name no earlier run left, so finding it in the listing
        // proves this run's folder was read.
        String empty = "Empty-" + System.nanoTime();
        File folder = new File(((Path.AbstractLocal) Path.localRoot()).getFullPath(), empty);
        folder.mkdirs();
        Activity browsing = logOn();
        settle();

        browsing.findViewById(R.id.local).performClick();
        answer(WRITE, PackageManager.PERMISSION_GRANTED, browsing);
        settle();
        assertTrue(names(browsing).contains(empty));

        // With the permission revoked, opening the folder must ask for it again, which answer then
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        open(browsing, empty);
        answer(WRITE, PackageManager.PERMISSION_DENIED, browsing);
        settle();
        ViewGroup denied = browsing.findViewById(R.id.read_write_permission_denied_state_layout);
        assertEquals(View.VISIBLE, denied.getVisibility());
        assertEquals(context.getString(R.string.brw_storage_permission_denied), ((TextView) denied.getChildAt(0)).getText().toString());
        folder.delete();
    }

    /** The screen asks through the permission screen, and the user answers the system's question. */
    private void answer(String permission, int result, Activity browsing) throws Exception {
        ShadowLooper.idleMainLooper();
        // launch is given the intent the browsing screen started and returns the activity it
        // names, which must be the permission screen.
        Activity asking = launch(shadowOf(browsing).getNextStartedActivity());
        assertTrue(asking instanceof RuntimePermissionCheckActivity);
        assertEquals(permission, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is recorded in the Robolectric application as well as passed in the result,
            // so later permission checks in the app see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        asking.onRequestPermissionsResult(1, new String[]{permission}, new int[]{result});
        // The permission screen must finish after the result, whatever the answer.
        assertTrue(asking.isFinishing());
    }
}
