/*
 * Replaces Robolectric's scheduler implementation so that each enqueued work item's intent is
 * kept, letting tests look at JobIntentService work.
 */
package com.vellevio.workplace.core;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's JobScheduler keeps the job but drops its work; this one keeps the work too. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static, so all scheduler instances share it; intents sit in enqueue order.
     */
    public static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        // The intent is recorded first, and the job still goes on to Robolectric's scheduler,
        // which keeps the job itself.
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }
}
