/*
 * Exercises FileStatusService without the browsing screen. Two exports are requested and each is
 * answered with a job: the first is expected to resolve and the second to fail. The test collects
 * the resolved and failed events from EventBus, then checks that both jobs ended and that no job
 * ids remain stored.
 */
package com.vellevio.workplace.core.browsing.filestatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.StatusRequestException;
import com.vellevio.android.httplibrary.request.export.ExportRequester;
import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileStatusPollingTest extends AppTestBase {

    /**
     * A copy-on-write list, because events may be added from other threads while the test thread
     * reads its size.
     */
    private final List<String> ended = new CopyOnWriteArrayList<>();

    @Test
    public void pollingEndsWhenTheJobIsDoneAndWhenItFails() throws Exception {
        deliver(FileStatusService.class);
        logOn();
        settle();
        EventBus.getDefault().register(this);
        server.setAsyncJobs(true);
        Path documents = Path.valueOf(Path.remoteRoot(), "Documents");
        poll(documents, "Welcome.txt");
        // Job failure is switched on between the two requests. The expected result is the first
        // job resolving and the second failing.
        server.setJobFailure(5);
        poll(documents, "notes.csv");

        // Waits up to 150 × 100 ms for two events; the assertion below reports a timeout.
        for (int i = 0; i < 150 && ended.size() < 2; i++) {
            Thread.sleep(100);
        }
        // A resolved event adds its parent path and a failed one adds its message, so the set
        // compares both outcomes without regard to order.
        assertEquals(Set.of(documents.toString(), context.getString(R.string.ntf_pdf_export_failed, "notes.csv")), Set.copyOf(ended));
        // Jobs that have ended must leave no id behind in the repository.
        assertTrue(FileStatusJobIDRepository.getInstance().queryAllJobIds(context).isEmpty());
    }

    /** Starts an export the server answers with a job, and hands the job to the status service as the app does. */
    private void poll(Path folder, String source) throws Exception {
        // The PDF name replaces everything from the first dot, so "Welcome.txt" gives
        // "Welcome.pdf".
        String pdf = source.substring(0, source.indexOf('.')) + ".pdf";
        // The status row is inserted first, so its row id can receive the job's details.
        long row = FileStatusHelper.insertFileStatus(context, "pdf", Path.valueOf(folder, pdf), false, new ArrayList<>(List.of(source)));
        try {
            // A server answering with a job makes export throw StatusRequestException, whose
            // request detail is stored on the row for the service to poll.
            new ExportRequester(context, CCSAccountManager.getInstance()).export("\\Documents", source, "\\Documents\\" + pdf, null, "pdf", 2);
        } catch (StatusRequestException job) {
            FileStatusHelper.updateFileStatus(context, row, job.getRequestDetail());
        }
    }

    @Subscribe
    public void onResolved(FileStatusResolvedEvent event) {
        ended.add(event.getParentPath());
    }

    @Subscribe
    public void onFailed(FileStatusFailedEvent event) {
        ended.add(event.getMessage());
    }
}
