/*
 * Turns snapshots of file copy and move jobs into system notifications: a progress notification
 * while jobs run, a completion notification when they finish, and error notifications for
 * failures, one per action. The state-changing public methods take the full job array, and
 * refreshJobs first rebuilds the shared id map and the active, queued, done and failed lists from
 * it before anything reads them. Those methods are synchronized on the single lazily created
 * instance. When an EventBus subscriber for the job array exists, finished and failed jobs are
 * posted to it instead of being shown as notifications.
 */
package com.vellevio.workplace.core.browsing.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.vellevio.android.utilslibrary.generic.VersionUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.database.FileJobInfo;
import com.vellevio.workplace.core.browsing.database.FileJobInfo.PathStateInfo;
import com.vellevio.workplace.core.initialization.InitActivity;
import com.vellevio.workplace.core.notifications.WorkplaceNotificationChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class NotificationHelper {

    /**
     * Tag for the progress and done notifications; error notifications append the action code to
     * it through buildTag, so copy errors and move errors live under separate tags.
     */
    private final static String tag = "com.vellevio.android.browsing.ui.NotificationHelper";

    private static final int ID_ONGOING = 0;
    private static final int ID_DONE = 1;
    private static final int ID_ERROR = 2;
    private static NotificationHelper instance;
    private static final int ID_DOWNLOAD = 422613;
    private static final int ID_EXTRA = 422614;

    /**
     * Each list holds (path state, job id) pairs for one job state and is cleared and refilled by
     * refreshJobs on every call; the id is the key into jobsById.
     */
    List<Pair<PathStateInfo, Long>> queued = new ArrayList();
    List<Pair<PathStateInfo, Long>> active = new ArrayList();
    List<Pair<PathStateInfo, Long>> done = new ArrayList();
    List<Pair<PathStateInfo, Long>> failed = new ArrayList();
    /**
     * Job lookup by id for the current snapshot, used to read each pair's action and path.
     */
    private final Map<Long, FileJobInfo> jobsById = new HashMap();

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;

    }

    private NotificationHelper() {

    }

    /**
     * Builds the tap target of the done notification; it reads done.get(0), so done must be
     * non-empty, which showDone checks before calling.
     */
    private PendingIntent buildContentIntent(Context context) {

        Intent intent = new Intent(context, InitActivity.class);
        String lastPath = null;
        // the target folder is opened directly only if all finished jobs share the same path
        boolean oneTarget = true;
        // Compares each finished job's path with the previous one and stops at the first
        // difference, e.g. paths /a, /a keep oneTarget true while /a, /b make it false.
        Iterator<Pair<PathStateInfo, Long>> pairDone = this.done.iterator();

        while (pairDone.hasNext() && oneTarget) {
            Pair<PathStateInfo, Long> pair = pairDone.next();
            FileJobInfo ofile = this.jobsById.get(pair.second);
            String path = ofile.getPath().toString();
            if (lastPath != null && !path.equals(lastPath)) {
                oneTarget = false;
            } else {
                oneTarget = true;
            }


            lastPath = path;
        }

        // With one shared path the activity is told to open that folder through the openPath
        // action; otherwise it is launched like the home screen entry.
        if (oneTarget) {
            intent.setAction("openPath");
            intent.putExtra("path", this.jobsById.get(this.done.get(0).second).getPath());
        } else {
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setAction("android.intent.action.MAIN");
        }

        return PendingIntent.getActivity(context, 0, intent, 201326592, null);
    }

    public synchronized void cancelProgress(Context context) {

        com.vellevio.android.utilslibrary.notifications.NotificationHelper.cancel(context, tag, 0);
    }

    /**
     * Reposts the ongoing notification from the first active job; with no active jobs it leaves
     * the existing notification alone while jobs are still queued, and cancels it once the queue
     * is empty too.
     */
    public synchronized void updateProgress(Context context, FileJobInfo[] infos) {

        this.refreshJobs(infos);
        // More than one active job makes the progress bar indeterminate, since one percentage
        // cannot describe them all.
        boolean extraJobs = false;
        if (this.active.size() > 1) {
            extraJobs = true;
        }

        NotificationCompat.Builder builder = com.vellevio.android.utilslibrary.notifications.NotificationHelper.createBuilder(context, WorkplaceNotificationChannels.FILE_OPERATIONS);
        builder.setOngoing(true);
        builder.setPriority(2);
        if (this.active.size() > 0) {
            builder.setTicker((CharSequence) this.getTitleForJob(context, this.active.get(0).second.longValue()));
            this.updateBuilderProgress(context, builder, this.active, this.queued, extraJobs);
            // The big view is set on the built Notification, so build must come before
            // updateBigView, and both must come before posting.
            Notification notification = builder.build();
            this.updateBigView(context, notification, this.active, this.queued, extraJobs);
            // On API 26 and later the context must be a BrowsingService, because it is cast so the
            // service can be promoted to the foreground with this notification.
            if (VersionUtils.isAtLeastApi(26)) {
                ((BrowsingService) context).startForeground(ID_EXTRA, notification);
            }

            com.vellevio.android.utilslibrary.notifications.NotificationHelper.notify(context, tag, 0, notification);
        } else if (this.queued.size() < 1) {
            com.vellevio.android.utilslibrary.notifications.NotificationHelper.cancel(context, tag, 0);
        }


    }

    public synchronized void showErrors(Context context, FileJobInfo[] infos) {
        this.refreshJobs(infos);
        if (this.failed.size() == 0) {

            return;
        }
        // A live subscriber gets the whole job array in place of a system notification.
        if (EventBus.getDefault().hasSubscriberForEvent(FileJobInfo[].class)) {
            EventBus.getDefault().post(infos);

            return;
        }
        String filesFailedCopy;
        NotificationCompat.Builder builder = com.vellevio.android.utilslibrary.notifications.NotificationHelper.createBuilder(context, WorkplaceNotificationChannels.FILE_OPERATIONS);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle((CharSequence) context.getString(R.string.ntf_title_error));
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle((CharSequence) context.getString(R.string.ntf_title_error));
        // Copy and move failures are posted separately under tags ending in their action code,
        // e.g. a failed copy of a.txt and a failed move of b.txt give two notifications built from
        // the same builder.
        if ((filesFailedCopy = this.joinFileNames(this.failed, 103)) != null) {
            this.showErrorNotification(context, builder, bigText, 103, R.string.ntf_copying_failed, filesFailedCopy);
        }
        String filesFailedMove = this.joinFileNames(this.failed, 104);
        if (filesFailedMove == null) {

            return;
        }
        this.showErrorNotification(context, builder, bigText, 104, R.string.ntf_moving_failed, filesFailedMove);
    }

    public synchronized void showDone(Context context, FileJobInfo[] infos) {
        this.refreshJobs(infos);
        if (this.done.size() == 0) {
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(FileJobInfo[].class)) {
            EventBus.getDefault().post(infos);

            return;
        }

        NotificationCompat.Builder builder = com.vellevio.android.utilslibrary.notifications.NotificationHelper.createBuilder(context, WorkplaceNotificationChannels.FILE_OPERATIONS);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle((CharSequence) context.getString(R.string.ntf_title_done));
        // One finished job shows its file name; several show a formatted count.
        builder.setContentText((CharSequence) (this.done.size() == 1 ? this.done.get(0).first.getPath().getName() : String.format(context.getString(R.string.ntf_number_of_files, this.done.size()))));
        builder.setContentIntent(this.buildContentIntent(context));

        builder.setAutoCancel(true);
        com.vellevio.android.utilslibrary.notifications.NotificationHelper.notify(context, tag, 1, builder.build());

    }

    private PendingIntent buildCancelIntent(Context context) {

        // Fired by the cancel button in the big view to send the service's cancel intent.
        return PendingIntent.getService(context, 0, BrowsingService.Contract.createCancelIntent(context), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the pairs of jobs in state queue whose action equals action; the action map is built
     * from the same array so that each pair's id can be looked up.
     */
    public static ArrayList<Pair<PathStateInfo, Long>> filterByState(FileJobInfo[] infos, int action, int queue) {

        Map actionById = new HashMap();
        for (FileJobInfo job : infos) {
            actionById.put(job.getJobId(), job.getAction());
        }
        List<Pair<PathStateInfo, Long>> targetList = new ArrayList();
        NotificationHelper.fillList(infos, queue, targetList);
        ArrayList filtered = new ArrayList();
        Iterator pair = targetList.iterator();
        while (pair.hasNext()) {
            Pair keypair = (Pair) pair.next();
            int inaction = (Integer) actionById.get(keypair.second);

            if (inaction != action) {
                continue;
            }

            filtered.add(keypair);
        }


        return filtered;
    }

    /**
     * Joins the names of failed entries whose job action equals filterByAction, e.g. a.txt and
     * b.txt give "a.txt, b.txt"; it returns null when none match, and callers then skip that
     * notification.
     */
    public synchronized String joinFileNames(List<Pair<PathStateInfo, Long>> files, int filterByAction) {
        String result = null;
        StringBuilder buf = null;
        for (Pair<PathStateInfo, Long> pair : this.failed) {
            FileJobInfo job = this.jobsById.get(pair.second);
            if (job.getAction() != filterByAction) {
                continue;
            }

            if (buf == null) {
                buf = new StringBuilder();
            }

            buf.append(pair.first.getPath().getName());
            buf.append(", ");
        }

        if (buf != null) {
            // Drops the trailing ", " added after the last name.
            result = buf.substring(0, buf.length() - 2);
        }

        return result;
    }

    private void showErrorNotification(Context context,
                                       NotificationCompat.Builder mBuilder,
                                       NotificationCompat.BigTextStyle bigText, int action,
                                       int format, String filesFailed) {
        String content = String.format(context.getString(format), filesFailed);
        mBuilder.setContentText((CharSequence) content);
        mBuilder.setAutoCancel(true);
        bigText.bigText((CharSequence) content);
        mBuilder.setStyle(bigText);
        com.vellevio.android.utilslibrary.notifications.NotificationHelper.notify(context, this.buildTag(action), 2, mBuilder.build());
    }

    /**
     * Expects active to be non-empty; the subtext shows the number of queued jobs.
     */
    private void updateBuilderProgress(Context context, NotificationCompat.Builder builder, List<Pair<PathStateInfo, Long>> active, List<Pair<PathStateInfo, Long>> queued, boolean hidePercentage) {
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle((CharSequence) this.getTitleForJob(context, active.get(0).second.longValue()));
        builder.setContentText((CharSequence) (active.size() == 1 ? active.get(0).first.getPath().getName() : String.format(context.getString(R.string.ntf_number_of_files), active.size())));
        builder.setSubText((CharSequence) (queued.size() + " pending"));
        int val = active.get(0).first.getProgress();
        // Zero progress or several active jobs give an indeterminate bar.
        builder.setProgress(100, val, val == 0 || hidePercentage);
    }

    public void showDownloadNotification(Context context, String text) {

        NotificationCompat.Builder builder = com.vellevio.android.utilslibrary.notifications.NotificationHelper.createBuilder(context, WorkplaceNotificationChannels.DOWNLOAD_SERVICE);
        builder.setContentTitle((CharSequence) text).setContentText((CharSequence) text).setTicker((CharSequence) text).setSmallIcon(R.drawable.notification_icon);
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        com.vellevio.android.utilslibrary.notifications.NotificationHelper.notify(context, ID_DOWNLOAD, builder.build());
    }

    public void cancelAll(Context context) {

        com.vellevio.android.utilslibrary.notifications.NotificationHelper.cancelAll(context);
    }

    /**
     * Fills the expanded layout with the action title, the progress, the current file or the
     * active count, up to five queued file names and a count of the rest.
     */
    private void updateBigView(Context context, Notification notification, List<Pair<PathStateInfo, Long>> active, List<Pair<PathStateInfo, Long>> queued, boolean hidePercentage) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.prg_big_notification);
        rv.setTextViewText(R.id.txt_action, this.getTitleForJob(context, active.get(0).second.longValue()));
        int val = active.get(0).first.getProgress();
        rv.setProgressBar(R.id.prg_progress, 100, active.get(0).first.getProgress(), val == 0 || hidePercentage);
        rv.setTextViewText(R.id.txt_percent, val > 0 ? val + "%" : "");

        rv.setTextViewText(R.id.txt_ongoing, active.size() == 1 ? active.get(0).first.getPath().getName() : active.size() + " files");

        int[] pendingLayouts = new int[]{R.id.rl_pending0, R.id.rl_pending1, R.id.rl_pending2, R.id.rl_pending3, R.id.rl_pending4};
        int[] pendingFiles = new int[]{R.id.txt_pending0, R.id.txt_pending1, R.id.txt_pending2, R.id.txt_pending3, R.id.txt_pending4};
        // Slot i shows the i-th queued name or is hidden, so a name from an earlier call never
        // stays visible.
        for (int i = 0; i < pendingFiles.length; ++i) {
            if (queued.size() > i) {
                rv.setViewVisibility(pendingLayouts[i], View.VISIBLE);
                rv.setTextViewText(pendingFiles[i], queued.get(i).first.getPath().getName());
                continue;
            }
            rv.setViewVisibility(pendingLayouts[i], View.GONE);
        }

        // Counts the queued jobs beyond the five slots, e.g. 7 queued show five names plus "2
        // more".
        val = queued.size() - 5;
        if (val > 0) {
            rv.setViewVisibility(R.id.txt_pendingN, View.VISIBLE);
            rv.setTextViewText(R.id.txt_pendingN, String.format(context.getString(R.string.ntf_more_files, val)));
        } else {
            rv.setViewVisibility(R.id.txt_pendingN, View.GONE);
        }


        rv.setOnClickPendingIntent(R.id.btn_cancel, this.buildCancelIntent(context));
        notification.bigContentView = rv;

    }

    /**
     * Rebuilds the map and all four lists from the given snapshot, so jobs absent from it drop out
     * of every list; state codes 0, 1, 3 and 4 feed active, queued, done and failed.
     */
    private void refreshJobs(FileJobInfo[] jobs) {

        this.jobsById.clear();
        for (FileJobInfo job : jobs) {
            this.jobsById.put(job.getJobId(), job);
        }

        NotificationHelper.fillList(jobs, 0, this.active);
        NotificationHelper.fillList(jobs, 1, this.queued);
        NotificationHelper.fillList(jobs, 3, this.done);
        NotificationHelper.fillList(jobs, 4, this.failed);
    }

    private static void fillList(FileJobInfo[] jobs, int state, List<Pair<PathStateInfo, Long>> target) {

        target.clear();
        target.addAll(FileJobInfo.collectPairs(state, jobs));
    }

    /**
     * Maps the job's action to a title string and returns an empty string for any action other
     * than 103 and 104.
     */
    private String getTitleForJob(Context context, long jobId) {

        int action = this.jobsById.get(jobId).getAction();
        switch (action) {
            case 103: {
                return context.getString(R.string.ntf_copying);
            }
            case 104: {
                return context.getString(R.string.ntf_moving);
            }
        }
        return "";
    }

    private String buildTag(int id) {

        return tag + id;
    }

}
