/*
 * Resolves a "ccs:" link in the background and opens the app at the folder it points to.
 * OpenCCSLinkActivity queues the URI through enqueueWork, and onHandleWork asks the share
 * requester to resolve it. A launch intent for InitActivity is always started. On success it
 * carries the action "openPath", the resolved Path and the file. Failures are reported with toasts
 * posted to the main thread.
 */
package com.vellevio.workplace.core.browsing.share.ccslink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.share.ShareRequester;
import com.vellevio.android.httplibrary.share.ShareResolveInfo;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.initialization.InitActivity;

import java.io.IOException;

public class HandleCCSLinkIntentService extends JobIntentService {

	public static final String EXTRA_URI = "Uri";
	private final String TAG = "HandleCCSLinkIntentService";
	/**
	 * The service is created on the main thread, so this Handler posts to the main looper;
	 * onHandleWork runs on a worker thread and uses it to show toasts.
	 */
	private Handler handler = new Handler();
	/**
	 * The job ID must stay distinct for each service class; GetPublicLinkIntentService uses 1008.
	 */
	static final int JOB_ID = 1009;

	static void enqueueWork(Context context, Intent work) {
		JobIntentService.enqueueWork(context, HandleCCSLinkIntentService.class, JOB_ID, work);
	}


	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// The launch intent is built before the request and started after the try block, so the
		// app opens even when resolving fails; only its extras depend on the result.
		Intent senderIntent = InitActivity.Companion.createIntent(this);
		try {
			String uriString = null;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// With no extras at all, uriString stays null and is passed to resolve unchanged;
				// a missing key gives "".
				uriString = extras.getString(EXTRA_URI, "");
			}

			CCSAccountManager accountManager = CCSAccountManager.getInstance();
			ShareRequester shareRequester = new ShareRequester(this, accountManager);
			ShareResolveInfo shareResolveInfo = shareRequester.resolve(uriString);
			// A null resolve result is reported as not authorized, and the app opens without a
			// path.
			if(shareResolveInfo != null) {
				// The folder is placed under the "remote" location after gaining a leading
				// backslash.
				Path  path =PathUtils.fromLocationPath("remote", toUncPath(shareResolveInfo));
				senderIntent.setAction("openPath");
	            senderIntent.putExtra("path", path);
	            senderIntent.putExtra("file", shareResolveInfo.getFile());
			} 
			else {
	            handler.post(new DisplayToast(this, getString(R.string.ntf_not_authorized_open_link)));
			}

		} catch (XCBStatusException | HttpResponseException | ConnectFailedException | LogonFailedException |
				NotificationException | ServerLicenseException | IOException e) {
			// Only the listed exceptions are caught here; any other exception escapes before
			// startActivity.
			e.printStackTrace();
			handler.post(new DisplayToast(this, getString(R.string.ini_server_error)));
			ExceptionManager.getInstance().handleException(this, e);
		}
		startActivity(senderIntent);
	}

	// Ensures the folder path starts with a backslash
	private String toUncPath(ShareResolveInfo shareResolveInfo) {
		String path = shareResolveInfo.getFolder();
		// For example "Team\Docs" becomes "\Team\Docs", and "\Team\Docs" is returned unchanged.
		if (!path.startsWith("\\")) {
			path = "\\" + path;
		}
		return path;
	}

	/**
	 * Carries a failure message to the main thread, where FeedbackToast can show it.
	 */
	private class DisplayToast implements Runnable {

		private final Context context;
		String message;

        public DisplayToast(Context context, String message) {
            this.context = context;
            this.message = message;
        }
        
        @Override
        public void run() {
        	FeedbackToast.show(context, false, message);
        }
	}
}
