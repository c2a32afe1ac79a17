/*
 * Downloads a TPM configuration from the URL in the work intent's data into the app cache and
 * hands it to TPMManager for import. Each enqueued work runs onHandleWork on the JobIntentService
 * background thread. It opens a GET connection, clears any earlier config.tpm, shows a download
 * notification, and copies the body only on HTTP 200 into a writable cache directory. The finally
 * block closes streams and connection and cancels notifications, then imports only a non-empty
 * file, so a failed or rejected download ends in a log entry instead of an import.
 */
package com.vellevio.workplace.core.openin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.android.utilslibrary.notifications.NotificationHelper;
import com.vellevio.workplace.core.configuration.tpm.TPMManager;
import com.vellevio.workplace.core.notifications.WorkplaceNotificationChannels;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This service downloads a TPM configuration file and passes it to the {@link TPMManager}.
 */
public class DownloadMediaService extends JobIntentService {
	
	/**
	 * enqueueWork needs the same job ID for every call that targets this service class.
	 */
	static final int JOB_ID = 1013;
	
	/**
	 * This is a helper method to easily enqueue a new work for this service.
	 * 
	 * @param context Your context, for example your activity.
	 * @param work The intent containing the work, its data is the URL to download from.
	 */
	static void enqueueDownload(Context context, Intent work) {
		enqueueWork(context, DownloadMediaService.class, JOB_ID, work);
	}
	
	private final String TAG = GenericUtils.getClassSimpleName(DownloadMediaService.class);
	private final int NOTIFICATION_ID = 52652;
	private NotificationCompat.Builder notificationBuilder;
	private Handler handler;

	public DownloadMediaService() {
		// The service is constructed on the main thread, so this handler posts the error toast
		// there rather than on the work thread.
		this.handler = new Handler();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.notificationBuilder = NotificationHelper.createBuilder(this, WorkplaceNotificationChannels.DOWNLOAD_SERVICE);
	}

	@Override
	protected void onHandleWork(Intent msgIntent) {
		Uri downloadUri = msgIntent.getData();

		// Open the connection
		HttpURLConnection conn = null;
		File configFile = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(downloadUri.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.connect();

		    configFile = new File(getCacheDir(), "config.tpm");
		    // Removing an earlier file first means the import in the finally block only sees bytes
		    // written by this run; with a 404 response nothing is written and the run ends with
		    // the "no file" log.
		    configFile.delete();
		    
		    showProgressNotification("Downloading TPM File...");
			// Do the downloading
			int responseCode = conn.getResponseCode();
			if (responseCode == 200 && configFile.getParentFile().exists() && configFile.getParentFile().canWrite()) {
				in = conn.getInputStream();				
				out = new FileOutputStream(configFile);
				byte[] buf = new byte[4096];
				int bytesRead = -1;
				while ((bytesRead = in.read(buf)) != -1) {
					out.write(buf, 0, bytesRead);
					out.flush();
				}
			} else {
				Logz.logDebugTo(TAG, "error - responsecode: " + responseCode + " parent exists: " + configFile.getParentFile().exists() + " parent can write: "
						+ configFile.getParentFile().canWrite(), true, true);
			}
		} catch (IOException e) {
			// Deleting a partial file here makes the finally block skip the import.
			e.printStackTrace();
			if (configFile != null)
				configFile.delete();

			NotificationHelper.cancelAll(getApplicationContext());

			handler.post(new Runnable() {
				@Override
				public void run() {
					String message = "Error downloading file.";
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			// Close both streams
			closeQuietly(in);
			// Streams are closed before the import check so the file on disk is complete and its
			// length final.
			closeQuietly(out);

			// Close connection
			if (conn != null)
				conn.disconnect();
			
			NotificationHelper.cancelAll(getApplicationContext());

			if (configFile != null && configFile.exists() && configFile.length() > 0) {
				TPMManager tpmManager = new TPMManager(this);
				Uri configFileUri = Uri.fromFile(configFile);
				tpmManager.importTpm(configFileUri.toString(), false);
			} else {
				Logz.logDebugTo(TAG, "no file", true, true);
			}
		}
	}
	
	/**
	 * Close failures are printed rather than thrown, so one failing stream does not stop the other
	 * close or the disconnect in the finally block.
	 */
	private void closeQuietly(Closeable connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showProgressNotification(String message) {
		notificationBuilder.setContentTitle(message);
		notificationBuilder.setContentText(message);
		notificationBuilder.setTicker(message);

		try {
			getResources().getDrawable(android.R.drawable.stat_sys_download);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		} catch (Resources.NotFoundException e) {
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		}

		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		notificationBuilder.setContentIntent(contentIntent);
		// A fixed notification ID means each call replaces the previous download notification.
		NotificationHelper.notify(getApplicationContext(), NOTIFICATION_ID, notificationBuilder.build());
	}

}
