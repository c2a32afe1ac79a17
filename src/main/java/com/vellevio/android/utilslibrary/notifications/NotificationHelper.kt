package com.vellevio.android.utilslibrary.notifications

import android.app.Notification
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.vellevio.android.utilslibrary.R
import com.vellevio.android.utilslibrary.extensions.notificationManager
import com.vellevio.android.utilslibrary.generic.VersionUtils

class NotificationHelper {
    /**
     * All methods synchronize on this companion object, so concurrent calls from different threads
     * run one at a time.
     */
    companion object {
        /**
         * this function will give back a created builder with the small icon set.
         *
         * this function will also register the notification channel needed
         * by the builder. To skip the registration, use the normal constructor and get a
         * raw builder.
         *
         * @param context      the current context
         * @param notificationChannel the channel for the notification
         * @return NotificationCompat.Builder messageBuild
         */
        @Synchronized
        @JvmStatic
        fun createBuilder(
            context: Context,
            notificationChannel: CortadoNotificationChannel
        ): NotificationCompat.Builder {
            // register the channel so that it exists before it is used
            if (VersionUtils.isAtLeastApi(Build.VERSION_CODES.O)) {
                // On API 26 and above a notification posted to a channel that does not exist is
                // not shown, so the channel is registered on every call.
                NotificationChannelRegistrar.register(context, notificationChannel)
            }


            val notification = NotificationCompat.Builder(context, notificationChannel.channelId)
            // A notification without a small icon is rejected when posted, so every builder gets
            // one here.
            notification.setSmallIcon(R.drawable.notification_icon)
            return notification
        }

        /**
         * posts the notification without a tag, see: [notify]
         * @param context      the current context
         * @param notifyId    the notify id to be able to remove the notification afterwards
         * @param notification the notification
         */
        @Synchronized
        @JvmStatic
        fun notify(context: Context, notifyId: Int, notification: Notification) {
            // A null tag makes this the same as posting with the plain id.
            notify(context, null, notifyId, notification)
        }

        /**
         * posts the notification.
         *
         * @param context      the current context
         * @param tag          a tag or null, to tell apart notifications with the same notifyId
         * @param notifyId    the id of the notification, needed to remove it again
         * (together with the tag)
         * @param notification the notification we want to post
         */
        @Synchronized
        @JvmStatic
        fun notify(
            context: Context,
            tag: String?,
            notifyId: Int,
            notification: Notification
        ) {
            val notificationManager = context.notificationManager
            // A tagged notification is identified by tag and id together; cancelling it needs the
            // same tag.
            if (tag != null) {
                notificationManager.notify(tag, notifyId, notification)
            } else {
                notificationManager.notify(notifyId, notification)
            }
        }

        /**
         * cancel the notification matching the id.
         *
         * @param notifyId the notification id with which the notification was registered
         */
        @Synchronized
        @JvmStatic
        fun cancel(context: Context, notifyId: Int) {
            // Removes only a notification posted without a tag; one posted under this id with a
            // tag stays.
            context.notificationManager.cancel(notifyId)
        }

        /**
         * cancel the notification matching the id and the tag you got.
         *
         * @param tag      the notification tag (as with calling
         * [notify]) or null if you didn't use one
         * @param notifyId the notification id with which the notification was registered
         */
        @Synchronized
        @JvmStatic
        fun cancel(context: Context, tag: String?, notifyId: Int) {
            val notificationManager = context.notificationManager
            if (tag != null) {
                notificationManager.cancel(tag, notifyId)
            } else {
                notificationManager.cancel(notifyId)
            }
        }

        /**
         * cancels all notifications of the application
         */
        @Synchronized
        @JvmStatic
        fun cancelAll(context: Context) {
            // Removes only the notifications posted by this application.
            context.notificationManager.cancelAll()
        }
    }
}
