/*
 * Displays a full-screen notice that the app has been locked, with a text for the lock reason and
 * an exit button. The reason arrives as a long flag in the intent built by createIntent. onCreate
 * maps it to a string, hides the text view when no single known flag matches, and starts a
 * background task. That task reads the host, account name and device id from the CCS account on
 * the main thread, then sends the hello notification from the background thread, printing and
 * swallowing any failure.
 */
package com.vellevio.workplace.core.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.vellevio.android.httplibrary.request.hello.HelloRequester;
import com.vellevio.workplace.core.R;

import java.net.MalformedURLException;

/**
 * A simple activity which shows the lock reason.
 * <p/>
 * When it is created, a hello request with a notification parameter is sent to the server.
 */
public class NotifyLockScreenActivity extends Activity implements ServerParams {

	public static final String EXTRA_NOTIFY_LOCK_REASON = "notifyLockReason";

	public static Intent createIntent(Context context, Long notifyLockReason) {
		Intent intent = new Intent(context, NotifyLockScreenActivity.class);
		intent.putExtra(EXTRA_NOTIFY_LOCK_REASON, notifyLockReason);
		// NEW_TASK with CLEAR_TASK lets the activity start from a non-activity context and makes
		// it the only activity of a fresh task, so earlier screens of the app are gone; the
		// activity is also kept out of the recents list.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nty_lockscreen);
		// A missing extra reads as 0, which matches no case, so the reason text is hidden.
		String lockReason = getLockReasonText(Long.valueOf(getIntent().getLongExtra(EXTRA_NOTIFY_LOCK_REASON, 0)));
		TextView tvLockReason = (TextView) findViewById(R.id.tv_lock_reason);
		if (lockReason != null) {
			tvLockReason.setText(getLockReasonText(Long.valueOf(getIntent().getLongExtra(EXTRA_NOTIFY_LOCK_REASON, 0))));
		} else {
			tvLockReason.setVisibility(View.GONE);
		}
		findViewById(R.id.bn_exit_app).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		NotifyLockConfirmationAsyncTask notifyLockConfirmationAsyncTask = new NotifyLockConfirmationAsyncTask(this);
		notifyLockConfirmationAsyncTask.execute();
	}

	private String getLockReasonText(Long flags) {
		int reasonResId = 0;
		// Only single flag values match: a combined value such as 3 (1 and 2 together) becomes
		// "3", hits the default branch and yields null. Values 1 and 256 both map to the by-admin
		// text.
		switch (Long.toString(flags)) {
			case "1":
				reasonResId = R.string.lock_reason_by_admin;
				break;
			case "2":
				reasonResId = R.string.lock_reason_logon_count;
				break;
			case "4":
				reasonResId = R.string.lock_reason_inactivity;
				break;
			case "8":
				reasonResId = R.string.lock_reason_black_list_app;
				break;
			case "16":
				reasonResId = R.string.lock_reason_mandatory_profile_removed;
				break;
			case "32":
				reasonResId = R.string.lock_reason_device_encryption;
				break;
			case "64":
				reasonResId = R.string.lock_reason_rooted;
				break;
			case "128":
				reasonResId = R.string.lock_reason_mandatory_app_not_installed;
				break;
			case "256":
				reasonResId = R.string.lock_reason_by_admin;
				break;
			case "4096":
				reasonResId = R.string.lock_reason_password_not_compliant;
				break;
			default:
				break;
		}
		// Zero means no case matched, so null is returned and the caller hides the text view.
		return reasonResId != 0 ? getString(reasonResId) : null;
	}

	/**
	 * After the lock screen is shown, sends a hello request with a notification parameter to the server.
	 */
	private class NotifyLockConfirmationAsyncTask extends AsyncTask<Void, Void, Void> {
		private final String TAG = NotifyLockConfirmationAsyncTask.class.getSimpleName();
		private String host;
		private String userName;
		private String deviceId;
		private Context appContext;

		public NotifyLockConfirmationAsyncTask(Context context) {
			// the application context is kept for the request in the background
			appContext = context.getApplicationContext();
			// Without an account or configuration, host stays null and doInBackground sends
			// nothing.
			CCSAccount ccsAccount = CCSAccountManager.getInstance().getCcsAccount(context);
			if (ccsAccount != null && ccsAccount.getConfiguration() != null) {
				host = ccsAccount.getConfiguration().getSystemConfiguration().getHostEx();
				userName = ccsAccount.getAccount().name;
				deviceId = CCSAccountManager.getInstance().getUserPassword(context);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (host == null) {
				return null;
			}
			HelloRequester helloRequester = new HelloRequester(appContext, null);
			try {
				helloRequester.fetchHelloWithNotify(host, userName, deviceId, "2");
			} catch (XCBStatusException | HttpResponseException | MalformedURLException | ConnectFailedException | NotificationException | ServerLicenseException
					| LogonFailedException e) {
				// Failures are only printed; the lock screen stays as it is whatever the server
				// answers.
				e.printStackTrace();
			}
			return null;
		}
	}
}
