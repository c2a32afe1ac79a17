/*
 * Builds and posts print-status notifications on the printing channel. The pending notification is
 * returned unposted, with an indeterminate progress bar, for the caller to show. Success and
 * failure are each posted under one fixed id. A new result therefore replaces the previous notice
 * of the same kind, while success and failure can be shown side by side. cancelAll clears all
 * three ids, but the pending one only disappears if the caller posted it under
 * PENDING_NOTIFICATION_ID.
 */
package com.vellevio.workplace.core.printing.service;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.vellevio.android.utilslibrary.notifications.NotificationHelper;
import com.vellevio.printing.ui.PrintingNotificationChannels;
import com.vellevio.workplace.core.R;

public class PrintingNotification {
    public static final int PENDING_NOTIFICATION_ID = 441812;
    private final int SUCCESS_NOTIFICATION_ID = 441813;
    private final int FAILURE_NOTIFICATION_ID = 441814;
    private Context context;

    public PrintingNotification(Context context) {
        this.context = context;
    }

    public Notification buildPendingNotification(String fileName, String printerName) {
        NotificationCompat.Builder mBuilder = NotificationHelper.createBuilder(context, PrintingNotificationChannels.PRINTING);
        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentTitle(printerName);
        mBuilder.setContentText(context.getString(R.string.prt_printing_notification_pending, fileName));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setStyle(bigTextStyle);
        // Zero max and progress with the indeterminate flag show a moving bar instead of a
        // percentage.
        mBuilder.setProgress(0, 0, true);
        // 2 is NotificationCompat.PRIORITY_MAX, so the pending notice ranks above the
        // default-priority result notices.
        mBuilder.setPriority(2);
        return mBuilder.build();
    }

    public void showFailure(String fileName, String printerName) {
        String message = context.getString(R.string.prt_printing_notification_failure, fileName);
        postNotification(printerName, message, FAILURE_NOTIFICATION_ID);
    }

    public void showSuccess(String fileName, String printerName) {
        String message = context.getString(R.string.prt_printing_notification_success, fileName);
        postNotification(printerName, message, SUCCESS_NOTIFICATION_ID);
    }

    /**
     * Shows the caller's error text as the body, under the failure id, replacing any earlier
     * failure notice.
     */
    public void showFailureMessage(String fileName, String printerName, String errorMessage) {
        postNotification(printerName, errorMessage, FAILURE_NOTIFICATION_ID);
    }


    private void postNotification(String printerName, String message, int id) {
        NotificationCompat.Builder mBuilder = NotificationHelper.createBuilder(context, PrintingNotificationChannels.PRINTING);
        mBuilder.setSmallIcon(R.drawable.notification_icon);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentTitle(printerName);
        mBuilder.setContentText(message);
        // Result notices are dismissed when tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(0);
        NotificationHelper.notify(context, id, mBuilder.build());
    }

    public void cancelAll() {
        NotificationHelper.cancel(context, PENDING_NOTIFICATION_ID);
        NotificationHelper.cancel(context, SUCCESS_NOTIFICATION_ID);
        NotificationHelper.cancel(context, FAILURE_NOTIFICATION_ID);
    }
}
