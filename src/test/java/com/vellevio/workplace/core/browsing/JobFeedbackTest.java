/*
 * Checks the error toast shown when a folder listing fails. An unreadable server folder gives the
 * access-denied details, and a folder renamed after the listing was shown gives the general
 * failure details. assertToast compares the title and details views of the latest toast.
 */
package com.vellevio.workplace.core.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JobFeedbackTest extends BrowsingTestBase {

    @Test
    public void failedListingShowsItsErrorToastAccessDeniedForAFolderTheUserMayNotRead() throws Exception {
        new File(server.getRoot(), "Team").setReadable(false);
        Activity browsing = logOn();
        settle();

        open(browsing, "Team");
        assertTrue(names(browsing).isEmpty());
        assertToast(R.string.ntf_browse_err_access_denied);

        browsing.onBackPressed();
        settle();
        // Pictures is renamed on disk while the screen still shows the old name, so opening it
        // fails.
        new File(server.getRoot(), "Pictures").renameTo(new File(server.getRoot(), "Photos"));
        open(browsing, "Pictures");
        assertToast(R.string.ntf_browse_failed);
    }

    private void assertToast(int details) {
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(context.getString(R.string.ntf_title_error), text(toast, R.id.tv_title));
        assertEquals(context.getString(details), text(toast, R.id.tv_details));
    }
}
