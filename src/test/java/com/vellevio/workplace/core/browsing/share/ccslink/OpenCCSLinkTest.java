/*
 * Drives the ccs: link flow on a logged-on BrowsingTestBase. A share request to the server yields
 * the link, and opening it resolves the app's VIEW handler. The work that screen queues is run by
 * hand on HandleCCSLinkIntentService, and the activities that result are followed. A known link
 * lands on the file's preview with its folder's list behind it, while an unknown path falls back
 * to browsing with a not-authorized toast. RecordingJobScheduler is installed as a shadow, so
 * queued work collects in its static list.
 */
package com.vellevio.workplace.core.browsing.share.ccslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.share.ShareRequester;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.RecordingJobScheduler;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.browsing.BrowsingTestBase;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.preview.PreviewActivity;
import com.vellevio.workplace.core.preview.PreviewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class OpenCCSLinkTest extends BrowsingTestBase {

    @Test
    public void aLinkOpensTheAppAtItsFolderWithTheFilesPreviewAndAnUnknownLinkShowsItsMessage() throws Exception {
        // PreviewService is created and its binder is registered, so the preview screen's
        // bindService receives that service's binder under Robolectric.
        PreviewService previewService = deliver(PreviewService.class);
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, PreviewService.class), previewService.onBind(null));
        logOn();
        settle();
        // A link another user sent: the server's share answer holds it as a ccs: link.
        String link = new ShareRequester(context, CCSAccountManager.getInstance())
                .share("\\Documents\\Welcome.txt", "bob@example.com", false, false, false, null, "", "", 0)[0].getShareLinkCCS();

        // openLink returns whatever screen the handled link ends on; for a known file that is
        // PreviewActivity.
        Activity preview = openLink(link);
        assertSame(PreviewActivity.class, preview.getClass());
        // The preview receives the file as a parcelable FileInfo under the key held in
        // PreviewActivity's EXTRA_FILE_INFO static field.
        FileInfo file = preview.getIntent().getParcelableExtra(ReflectionHelpers.getStaticField(PreviewActivity.class, "EXTRA_FILE_INFO"));
        assertEquals("Welcome.txt", file.getName());
        preview.finish();
        // Finishing the preview and following it reaches the screen beneath, the browsing list of
        // the file's folder.
        Activity browsing = follow(preview);
        // The folder's name list serves as the failure message, so a miss shows what the folder
        // held.
        assertTrue(names(browsing).toString(), names(browsing).contains("notes.csv"));

        // The link keeps the same authority but points at an unknown path; it still ends on
        // BrowsingActivity, with the not-authorized text in the toast's tv_details view.
        assertSame(BrowsingActivity.class, openLink("ccs://" + Uri.parse(link).getAuthority() + "/unknown").getClass());
        assertEquals(context.getString(R.string.ntf_not_authorized_open_link),
                text(ShadowToast.getLatestToast().getView(), R.id.tv_details));
    }

    /** Opens the link as the system does, then runs the work the opened screen queued for HandleCCSLinkIntentService. */
    private Activity openLink(String link) throws Exception {
        // The system's resolver picks the activity that handles this ccs: URI, and setting its
        // class name makes launch start exactly that one.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setClassName(context, context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Clearing the recorded work first makes index 0 the item that this launch enqueues.
        RecordingJobScheduler.work.clear();
        Activity open = launch(view);
        // Nothing runs scheduled jobs here, so the service is built and its onHandleWork is called
        // directly with that item.
        Robolectric.buildService(HandleCCSLinkIntentService.class).create().get().onHandleWork(RecordingJobScheduler.work.get(0));
        // Idling the main looper runs what the handling posted, such as the next activity start or
        // a toast, before the screens are followed.
        ShadowLooper.idleMainLooper();
        return follow(open);
    }
}
