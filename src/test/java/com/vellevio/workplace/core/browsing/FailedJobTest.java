package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Toast;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FailedJobTest extends BrowsingTestBase {

    @Test
    public void aFailedExportShowsItsMessage() throws Exception {
        deliver(FileStatusService.class);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        server.setAsyncJobs(true);
        server.setJobFailure(5);
        longPress(browsing, "Welcome.txt");
        contextAction(browsing, R.id.action_export_to_pdf);
        settle();

        // The status service polls the job until it ends; its failure comes back as a toast.
        String message = context.getString(R.string.ntf_pdf_export_failed, "Welcome.txt");
        for (int i = 0; i < 150 && !message.equals(details(ShadowToast.getLatestToast())); i++) {
            Thread.sleep(100);
            settle();
        }
        assertEquals(message, details(ShadowToast.getLatestToast()));
        assertEquals(context.getString(R.string.ntf_title_error), text(ShadowToast.getLatestToast().getView(), R.id.tv_title));
    }

    private static String details(Toast toast) {
        return toast == null ? null : text(toast.getView(), R.id.tv_details);
    }
}
