/*
 * Runs file-status checks for job ids delivered by start intents on a five-thread pool, and stops
 * the service once the work has drained. Each accepted job restarts a 10 s timer. When the timer
 * fires, ShutDownTask shuts the pool down and waits for it to finish. Jobs that arrived after the
 * shutdown began sit in pendingTasks and go to a new pool. If none arrived, the service clears the
 * static active flag and stops itself.
 */
package com.vellevio.workplace.core.browsing.filestatus;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.file.FileStatusRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.notifications.NotificationHelper;
import com.vellevio.android.utilslibrary.service.ServiceCompat;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.notifications.WorkplaceNotificationChannels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * Service for file status processing
 * <br>
 * The processing will be done by using the executor <br>
 * After all tasks are done,the service will be shutdown after a time interval , 10s <br>
 */
public class FileStatusService extends ServiceCompat {

	/**
	 * One intent may carry both a single id and a list under these keys; every non-empty id from
	 * either is submitted.
	 */
	public static String jobIdExtra = "keyExtraJobID";
    public static String jobIdListExtra = "keyExtraJobIDList";

	private final String tag = GenericUtils.getClassSimpleName(FileStatusService.class);

	private final static int NOTIFICATION_ID = 306;
	/**
	 * Static flag that turns true on the first submission and turns false only when a shutdown
	 * finds no pending jobs.
	 */
	private static boolean active;

	private ExecutorService executor;
	private final int poolSize = 5;
	private ShutDownTimer shutDownTimer;
	/**
	 * Holds ids that arrive while the pool is shut down; only ShutDownTask drains this list, into
	 * a new pool.
	 */
	private List<FileStatusTask> pendingTasks;

	/**
	 * The service is active
	 */
	public static boolean isActive() {
		return active;
	}

	@Override public void onCreate() {
		// A fixed pool of poolSize (5) threads; jobs beyond five wait in the pool's queue.
		executor = Executors.newFixedThreadPool(poolSize);
		shutDownTimer = new ShutDownTimer(this);
		pendingTasks = new ArrayList<>();
	}

	private void submitJob(String jobId) {
		if (!active) {
			active = true;
		}

		// The timer thread can shut the pool down between this check and execute(), so both this
		// branch and the catch below fall back to pendingTasks.
		if (!executor.isShutdown() && !executor.isTerminated()) {
			try {
				startTask(jobId);
			} catch (RejectedExecutionException e) {
				// The shutdown task shut the executor down after the check above.
				pendingTasks.add(new FileStatusTask(jobId));
			}
		} else {
			pendingTasks.add(new FileStatusTask(jobId));
		}
	}

	@Override public int handleStartCommand(Intent intent, int flags, int startId) {
		String jobId = intent.getStringExtra(jobIdExtra);
		ArrayList<String> jobIDs = intent.getStringArrayListExtra(jobIdListExtra);

		if (!TextUtils.isEmpty(jobId)) {
			submitJob(jobId);
		}

        if (jobIDs != null && !jobIDs.isEmpty()) {
            for (String id : jobIDs) {
                if (!TextUtils.isEmpty(id)) {
                    submitJob(id);
                }
            }
        }

		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@NotNull @Override public Notification getNotification() {
		return NotificationHelper
				.createBuilder(this, WorkplaceNotificationChannels.FILE_OPERATIONS)
				.setProgress(0, 0, true)
				.setContentTitle(getString(R.string.shr_notification_synchronize_sharedproj))
				.build();
	}

	private void startTask(String jobId) {
		FileStatusTask task = new FileStatusTask(jobId);
		executor.execute(task);
		// Each accepted job pushes the shutdown check back to 10 s after the most recent
		// submission.
		shutDownTimer.restartTimer();
	}

	@Override public int getNotificationId() {
		return NOTIFICATION_ID;
	}

	/**
	 * Class for timer of file status processing synchronization
	 */
	private class ShutDownTimer {

		private final Timer timer = new Timer();
		private Service service;
		private TimerTask shutDownTask;

		private void scheduleShutDown() {
			shutDownTask = new ShutDownTask(service);
			timer.schedule(shutDownTask, 10000);
		}

		private ShutDownTimer(Service service) {
			this.service = service;
		}

		/**
		 * Restart timer and shutdown task after 10s
		 */
		public boolean restartTimer() {
			// Returns true when no shutdown was scheduled; otherwise returns what TimerTask.cancel
			// reports, which is false if the old task already ran.
			boolean cancelled = false;
			// Cancel the old one
			if (shutDownTask != null) {
				cancelled = shutDownTask.cancel();
				shutDownTask = null;
				// purge drops the cancelled task from the timer queue so it is not kept until its
				// due time.
				timer.purge();
			} else {
				scheduleShutDown();
				return true;
			}
			// Schedule new shutdown job
			scheduleShutDown();
			return cancelled;
		}

		private class ShutDownTask extends TimerTask {
			private Service service;

			private ShutDownTask(Service service) {
				this.service = service;
			}

			/**
			 * Execute tasks, if list of queued tasks is not empty, then execute, else closes service
			 */
			@Override public void run() {
				synchronized (service) {
					// shutdown lets queued and running jobs finish but rejects new ones, so
					// submitJob sends later ids to pendingTasks.
					executor.shutdown();

					// Polls every 2 s, so the wait lasts as long as the slowest job, including its
					// retry loop.
					while (!executor.isTerminated()) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignored) {
							ignored.printStackTrace();
						}
					}

					if (!pendingTasks.isEmpty()) {
						// Can't re-open old executor..
						executor = Executors.newFixedThreadPool(poolSize);
						for (FileStatusTask pendingTask : pendingTasks) {
							executor.execute(pendingTask);
						}
						pendingTasks.clear();
						// Schedules a new shutdown check so the resubmitted jobs are drained the
						// same way.
						shutDownTimer.restartTimer();
					} else {
						active = false;
						service.stopSelf();
						service = null;
					}
				}
			}

			/**
			 * Cancel undergoing task, and make service to null
			 */
			@Override public boolean cancel() {
				synchronized (service) {
					service = null;
				}
				return super.cancel();
			}
		}
	}

	private class FileStatusTask implements Runnable {
		private String jobId;

		/**
		 * @param jobId  jobId of task
		 */
		FileStatusTask(String jobId) {
			this.jobId = jobId;
		}

		/**
		 * Request the file status, retrying while the status is 129, then report success or failure
		 */
		@Override
		public void run() {
			FileStatusRequester requester = new FileStatusRequester(
					FileStatusService.this,
					CCSAccountManager.getInstance());
			int status;
			boolean retry;

			do {
				try {
					// Any listed exception is printed and becomes status -1, which is neither 129
					// nor 0, so the job ends without a retry as a failure.
					status = requester.fetchStatus(jobId, "shell").getJobStatus();
				} catch (LogonFailedException | NotificationException | ServerLicenseException |
						ConnectFailedException | IOException | XCBStatusException |
						HttpResponseException e) {
					e.printStackTrace();
					status = -1;
				}

				// Example: fetched statuses 129, 129 and then 0 cause two 5 s sleeps followed by
				// resolveFileStatus.
				retry = status == 129;

				if (retry) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}
			} while (retry);

			// Only status 0 resolves; every other final status, including -1, calls
			// failFileStatus.
			if (status == 0) {
				FileStatusHelper.resolveFileStatus(FileStatusService.this, jobId);
			} else {
				FileStatusHelper.failFileStatus(FileStatusService.this, jobId);
			}
		}
	}
}
