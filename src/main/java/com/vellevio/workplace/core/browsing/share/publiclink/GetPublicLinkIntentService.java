/*
 * Creates a public link for a path in the background and offers it through a share chooser. The
 * path and validity come from the work intent. The request goes through PublicLinkRequester, and a
 * sticky CreateLinkDoneEvent is posted whether the request succeeds or fails. Failures show a
 * toast on the main thread.
 */
package com.vellevio.workplace.core.browsing.share.publiclink;

import android.content.Context;
import android.content.Intent;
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
import com.vellevio.android.httplibrary.request.sharedprojects.PublicLinkRequester;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class GetPublicLinkIntentService extends JobIntentService {

	/**
	 * This is created on the main thread with the service, so posted runnables run there;
	 * onHandleWork runs on a worker thread.
	 */
	private Handler handler = new Handler();

	static final int JOB_ID = 1008;

	static void enqueueWork(Context context, Intent work) {
		JobIntentService.enqueueWork(context, GetPublicLinkIntentService.class, JOB_ID, work);
	}


	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Path path = intent.getParcelableExtra("keyPath");
		// Without the extra, the link is valid for 43200 minutes, which is 30 days.
		long validityInMinutes = intent.getLongExtra("keyValidityInMinutes", 43200L);
		String publicLink;

		try {
			CCSAccountManager accountManager = CCSAccountManager.getInstance();
			PublicLinkRequester requester =
					new PublicLinkRequester(getApplicationContext(), accountManager);

			publicLink = requester.createPublicLink(PathUtils.toBackslashPath(path), validityInMinutes);
		} catch (IOException | XCBStatusException | ConnectFailedException | ServerLicenseException |
				HttpResponseException | NotificationException | LogonFailedException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					FeedbackToast.show(GetPublicLinkIntentService.this, false, 
							getString(R.string.shr_create_link_error));
				}
			});
			// The finally block still runs before this return, so the done event is posted on
			// failure too.
			return;

		} finally {
			// The event is sticky, so a dialog that subscribes after this point still sees that
			// link creation has finished.
			EventBus.getDefault().postSticky(new PublicLinkDialogFragment.CreateLinkDoneEvent());
		}

		// A null link from the requester ends the work with no chooser and no toast.
		if(publicLink != null) {
			Intent shareChooserIntent = PublicLinkDialogFragment.createShareChooser(this, publicLink);
			// The chooser is started from a service context, which requires
			// FLAG_ACTIVITY_NEW_TASK.
			shareChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareChooserIntent);
		}
	}
}
