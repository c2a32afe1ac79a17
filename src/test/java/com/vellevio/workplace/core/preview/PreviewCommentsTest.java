/*
 * Tests the preview's comment drawer against the test server. A colleague's comment is seeded, the
 * drawer is opened, and the logged-on user adds a comment and then deletes it. The comment
 * services hand their requests to JobScheduler as work items. The WorkKeepingJobScheduler shadow
 * records those items in a static list, and runJobs drains that list: it builds each target
 * service, calls onHandleWork on the main thread, then idles the looper so the answers reach the
 * screen.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewCommentsTest.WorkKeepingJobScheduler.class)
public class PreviewCommentsTest extends PreviewTestBase {

    @Test
    public void commentsListAndOwnCommentIsAddedAndDeleted() throws Exception {
        // The work list is static and outlives each test, so leftover items are cleared first.
        WorkKeepingJobScheduler.work.clear();
        server.addUser("colleague", "colleague1234");
        server.addComment("colleague", "Documents", "Welcome.txt", "Looks good");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        PreviewActivity preview = preview(browsing, "Welcome.txt");

        preview.findViewById(R.id.comments_view_container).performClick();
        // Tapping the comments area queues the loading of the comments, and runJobs runs it.
        runJobs();
        // Robolectric draws no frames, and the drawer slides open frame by frame.
        DrawerLayout drawer = preview.findViewById(R.id.drawer_layout);
        // A 1x1 bitmap is enough as a target for draw. Each pass of await draws once more, so the
        // slide moves on between idles.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        await(() -> {
            drawer.getRootView().draw(frame);
            return drawer.isDrawerOpen(preview.findViewById(R.id.rl_comment_layout));
        });
        ListView list = preview.findViewById(R.id.lv_cmt_list);
        // Each row is rendered as "user: text" by rows.
        assertEquals(List.of("colleague: Looks good"), rows(list));
        // Only the shape of the date is checked, two digits for each field, since its value
        // depends on when the comment was stored.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.tv_date).matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));

        // Nothing to send while the box is empty.
        View send = preview.findViewById(R.id.img_send_cmt);
        assertFalse(send.isEnabled());
        ((EditText) preview.findViewById(R.id.et_add_cmt)).setText("Please check the figures");
        send.performClick();
        // Runs the job that sends the new comment, then the one that reloads the list, if that was
        // queued too.
        runJobs();
        // The new comment appears under the logged-on user's name, after the colleague's comment.
        assertEquals(List.of("colleague: Looks good", "demo: Please check the figures"), rows(list));
        assertEquals(List.of("Looks good", "Please check the figures"), server.getComments("Documents", "Welcome.txt"));

        // Row 1 is the user's own comment, and its delete icon is tapped.
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_delete_cmt).performClick();
        runJobs();
        assertEquals(List.of("colleague: Looks good"), rows(list));
        assertEquals(List.of("Looks good"), server.getComments("Documents", "Welcome.txt"));
    }

    /**
     * Builds a fresh view for each adapter position and joins the user name and comment text.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tv_user_name) + ": " + text(row, R.id.tv_comment));
        }
        return rows;
    }

    /** Runs the work the comment services were given, on the main thread, and delivers their answers. */
    private static void runJobs() throws Exception {
        // Loops until the list is empty, so work queued while other work is handled is run too.
        while (!WorkKeepingJobScheduler.work.isEmpty()) {
            // Takes work in the order it was queued.
            Intent work = WorkKeepingJobScheduler.work.remove(0).getIntent();
            // Builds and creates a new instance of the service named in the work's intent.
            Service service = Robolectric.buildService(Class.forName(work.getComponent().getClassName()).asSubclass(Service.class)).create().get();
            // Calls onHandleWork by reflection, on the current thread, with the queued intent.
            ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
        }
        // Delivers the answers the services posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Robolectric's JobScheduler keeps the job but drops its work: this one keeps the work too. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so that the test can read the items without holding the shadow instance
         * Robolectric creates.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            // Records the item first and then lets the normal shadow enqueue the job as usual.
            return super.enqueue(job, item);
        }
    }
}
