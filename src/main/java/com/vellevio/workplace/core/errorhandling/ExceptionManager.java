/*
 * Turns exceptions from account and network calls into app-wide EventBus events, and into a logout
 * plus a security notification when nothing subscribes to those events. handleException posts an
 * AuthenticationEvent for logon failures, and a NotificationEvent carrying a localized message
 * from getErrorMessage for a NotificationException. The single instance registers itself on the
 * default EventBus when first created. Its NoSubscriberEvent handler then picks up any such event
 * that was posted with no subscriber, logs the account out and shows a notification that reopens
 * InitActivity.
 */
package com.vellevio.workplace.core.errorhandling;

import android.accounts.AuthenticatorException;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.android.utilslibrary.notifications.NotificationHelper;
import com.vellevio.commons.application.App;
import com.vellevio.commons.errorhandling.AuthenticationEvent;
import com.vellevio.commons.notify.NotificationEvent;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.initialization.InitActivity;
import com.vellevio.workplace.core.notifications.WorkplaceNotificationChannels;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ExceptionManager {

	private static final int NOTIFICATION_ID = 1449221014;
	private static final String TAG = GenericUtils.getClassSimpleName(ExceptionManager.class);
	private static final String PACKAGE_NAME = GenericUtils.getPackageDescription(ExceptionManager.class);

	public static final String EXTRA_EXCEPTION = PACKAGE_NAME + ".extra_exception";

	/**
	 * Created lazily by getInstance, and creating it is what subscribes the manager to EventBus,
	 * so getInstance must have been called before events are posted for the no-subscriber fallback
	 * to run.
	 */
	private static ExceptionManager instance;

	private ExceptionManager() {
		EventBus.getDefault().register(this);
	}

	public static ExceptionManager getInstance() {
		if (instance == null) {
			instance = new ExceptionManager();
		}
		return instance;
	}

	/**
	 * Picks a string resource by exception type, checking the types in order so the first match
	 * wins. UnknownHostException text in an AuthenticatorException or IOException message, or any
	 * ConnectFailedException, gives the connection-failed text. HTTP 503 gives
	 * server_error_not_found, and an XCBStatusException's status code is formatted into
	 * error_xcb_status. NotificationException target ids 2, 1 and 1024 each choose their own
	 * string, with account_locked as the fallback. Everything else gives error_unknown.
	 */
	private String getErrorMessage(Context ctx, Exception e) {

		e.printStackTrace();
		
		String message;
		if (e instanceof AuthenticatorException) {
			if (e.getMessage() != null && e.getMessage().contains("UnknownHostException")) {
				message = ctx.getString(R.string.error_connection_failed);
			} else {
				message = ctx.getString(R.string.error_unknown);
			}
		} else if (e instanceof ConnectFailedException) {
			message = ctx.getString(R.string.error_connection_failed);
		} else if (e instanceof IOException) {
			if (e.getMessage() != null && e.getMessage().contains("UnknownHostException")) {
				message = ctx.getString(R.string.error_connection_failed);
			} else {
				message = ctx.getString(R.string.error_unknown);
			}
		} else if (e instanceof HttpResponseException) {
			long code = ((HttpResponseException) e).getStatusCode();
			if (code == 503) {
				message = ctx.getString(R.string.server_error_not_found);
			} else {
				message = ctx.getString(R.string.error_unknown);
			}
		} else if (e instanceof XCBStatusException) {
			message = ctx.getString(R.string.error_xcb_status, ((XCBStatusException) e).getStatusCode());
		} else if (e instanceof NotificationException) {
			NotificationException ne = (NotificationException) e;
			if (ne.getTargetId() == Long.parseLong("2")) {
				message = ctx.getString(R.string.error_logon_count_maxed);
			} else if (ne.getTargetId() == Long.parseLong("1")) {
				message = ctx.getString(R.string.error_account_locked);
			} else if (ne.getTargetId() == Long.parseLong("1024")) {
				message = ctx.getString(R.string.error_max_device_count_reached);
			} else {
				message = ctx.getString(R.string.error_account_locked);
			}
		} else {
			message = ctx.getString(R.string.error_unknown);
		}
		return message;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			EventBus.getDefault().unregister(this);
		} finally {
			super.finalize();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNoSubscriberEvent(NoSubscriberEvent evt) {
		Context ctx = App.getContext().getApplicationContext();
		if (evt.originalEvent instanceof AuthenticationEvent || evt.originalEvent instanceof NotificationEvent) {
			CCSAccountManager.getInstance().logout(ctx);
			NotificationHelper.notify(ctx, NOTIFICATION_ID, buildNotification(ctx, evt.originalEvent));
		}
	}

	public void handleException(Context ctx, Exception exception) {
		// ctx may be null except for a NotificationException, whose message lookup needs it.
		GenericUtils.checkNotNull(exception);
		Logz.logWarnThrowableTo(TAG, exception, false, true);
		if (exception instanceof LogonFailedException) {
			EventBus.getDefault().post(new AuthenticationEvent(exception));
		} else if (exception instanceof NotificationException) {
			NotificationException rex = (NotificationException) exception;
			NotificationEvent evt = new NotificationEvent(exception, Long.valueOf(rex.getTargetId()), getErrorMessage(ctx, exception));
			EventBus.getDefault().post(evt);
		} else {
			// For anything that is neither a logon failure nor a NotificationException, nothing is
			// posted; after logging, the exception is passed to GenericUtils.rethrowIfRuntime.
			GenericUtils.rethrowIfRuntime(exception);
		}
	}

	/**
	 * A narrower form of handleException: it posts only for LogonFailedException, reports through
	 * the return value whether it did, and leaves other exceptions to the caller.
	 */
	public boolean handleAuthenticationException(Exception exception) {
		GenericUtils.checkNotNull(exception);
		boolean handled = false;
		if (exception instanceof LogonFailedException) {
			EventBus.getDefault().post(new AuthenticationEvent(exception));
			handled = true;
		}
		return handled;
	}

	private Notification buildNotification(Context ctx, Object msg) {
		NotificationCompat.Builder builder = NotificationHelper.createBuilder(ctx, WorkplaceNotificationChannels.SECURITY);
		String text = null;
		// For a NotificationEvent, the event's text goes into the launch intent while the visible
		// text is the account-locked string; an AuthenticationEvent gets the no-logon title and
		// text, and the intent text stays null.
		if (msg instanceof NotificationEvent) {
			NotificationEvent evt = (NotificationEvent) msg;
			text = evt.getText();
			builder.setContentText(ctx.getString(R.string.error_account_locked));
		} else {
			builder.setContentTitle(ctx.getString(R.string.notification_no_logon_title));
			builder.setContentText(ctx.getString(R.string.notification_no_logon_text));
		}

		Intent intent = InitActivity.Companion.createIntent(ctx, true, text);
		// Together these flags start InitActivity in a fresh task, clearing whatever task and
		// activities were there before.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setAutoCancel(true);

		return builder.build();
	}
}
