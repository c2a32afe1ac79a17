/*
 * Runs each requested download on a new background thread and reports the outcome through the
 * NetworkUpdateCallback. Before the download starts, it looks up a saved status row so an
 * interrupted download can resume from its temporary file. A FileWasModifiedException triggers
 * exactly one retry with no old status, which starts over. The manager is also the requester's
 * NetworkOperationCallback: stop sets a volatile flag that copyStream checks after each chunk it
 * reads, and when set it ends the transfer with an IOException.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.vellevio.android.httplibrary.exception.FileWasModifiedException;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkOperationCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;

public class FaultTolerantDownloadManager implements NetworkOperationCallback {

	private final String TAG = FaultTolerantDownloadManager.class.getSimpleName();

	/**
	 * Application context used for the database in findStatus; the requester receives the context
	 * passed to the constructor instead.
	 */
	private Context appContext;

	private volatile boolean cancelled = false;

	private DownloadRequester requester;
	private NetworkUpdateCallback updateCallback;

	public FaultTolerantDownloadManager(Context context, NetworkUpdateCallback updateCallback, ConfigurationTokenCallback callback) {

		appContext = context.getApplicationContext();

		this.updateCallback = updateCallback;
		this.requester = new DownloadRequester(context, callback, this.updateCallback, this);
	}

	public void stop() {
		Log.d(TAG, "Stop download");

		cancelled = true;
	}

	public void startDownload(final String remoteFilePath, final String remoteFileName, final String localFilePath, final String localFileName,
			final String projectName, final boolean forceDelete) {

		// Cleared at every start, so a stop issued before this call does not cancel the new
		// download.
		cancelled = false;

		final Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				final DownloadStatus oldStatus = findStatus(remoteFilePath, remoteFileName, localFilePath, localFileName);
				
				boolean exception = false;
				String fullFileName = null;

				try {
					fullFileName = requester.executeDownload(remoteFilePath, remoteFileName, localFilePath, localFileName, projectName, oldStatus, forceDelete);
				} catch (FileWasModifiedException e) {
					try {
						// A null old status makes executeDownload create a new temporary file and
						// request "bytes=0-", skipping the modification check.
						fullFileName = requester.executeDownload(remoteFilePath, remoteFileName, localFilePath, localFileName, projectName, null, forceDelete);
					} catch (Exception ex) {
						exception = true;
						ex.printStackTrace();

						updateCallback.onError(ex);
					}
				} catch (Exception e) {
					exception = true;
					e.printStackTrace();

					updateCallback.onError(e);
				}

				// fullFileName is null when the download ended incomplete and its status was saved
				// for resuming, so onMessage can receive null.
				if (!exception) {
					updateCallback.onMessage(fullFileName);
				}
			}
		});

		downloadThread.start();
	}

	private DownloadStatus findStatus(String remoteFilePath, String remoteFileName, String localFilePath, String localFileName) {
		final UpDownloadSQLiteHelper helper = new UpDownloadSQLiteHelper(appContext);
		final SQLiteDatabase db = helper.getReadableDatabase();

		// Matches on all four names, while saveStatus and deleteStatus match on remote path and
		// name only; the first matching row is used, or null when none matches.
		final Cursor statusCursor = db.query(DownloadStatus.TABLE_NAME, null, DownloadStatus.COLUMN_REMOTE_FILE_PATH + "= ? AND " + DownloadStatus.COLUMN_REMOTE_FILE_NAME + "= ? AND " +
				DownloadStatus.COLUMN_LOCAL_FILE_PATH + "= ? AND " + DownloadStatus.COLUMN_LOCAL_FILE_NAME + "= ?", 
				new String[] {remoteFilePath, remoteFileName, localFilePath, localFileName}, null, null, null);

		DownloadStatus status = null;

		try {
			if (statusCursor.moveToFirst()) {
				status = new DownloadStatus(statusCursor);
			}
		} finally {
			statusCursor.close();
			db.close();
		}

		return status;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
