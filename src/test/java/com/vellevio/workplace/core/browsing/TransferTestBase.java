package com.vellevio.workplace.core.browsing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Transfers: storage granted, and the services the smart-filing dialog binds answer. */
public abstract class TransferTestBase extends BrowsingTestBase {

    protected File local;

    @Before
    public void grantStorageAndBindServices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bind(SharedProjectService.class);
        local = new File(((Path.AbstractLocal) Path.localRoot()).getFullPath());
        // On a device the public folders lie in the device's storage, as the Downloads quick target expects.
        ShadowEnvironment.setExternalStoragePublicDirectory(local.toPath());
    }

    /**
     * Opens the smart-filing dialog for the selection. Robolectric also records the dialog's
     * binding to SharedProjectService as a started service, which would hold up the
     * BrowsingService requests queued behind it.
     */
    protected AlertDialog smartfile(Activity browsing) {
        BrowsingScreen.contextAction(browsing, R.id.action_smartfile);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (application.peekNextStartedService() != null && SharedProjectService.class.getName()
                .equals(application.peekNextStartedService().getComponent().getClassName())) {
            application.getNextStartedService();
        }
        return BrowsingScreen.dialog(browsing, SmartfileDialogFragment.TAG);
    }

    /** Robolectric binds a service only to a binder set beforehand. */
    protected void bind(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
    }
}
