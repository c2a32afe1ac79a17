/*
 * Defines three notification channels, each building an Android NotificationChannel from a fixed
 * id, a localized name and an importance. The receiver in this package registers every value(), so
 * a new constant here is registered without further changes.
 */
package com.vellevio.workplace.core.notifications

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.vellevio.android.utilslibrary.notifications.CortadoNotificationChannel
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.application.WorkplaceApp

enum class WorkplaceNotificationChannels : CortadoNotificationChannel {
    FILE_OPERATIONS {
        // The name comes from WorkplaceApp.getContext(), not from the context argument. File
        // operations use low importance, so their notifications make no sound.
        @TargetApi(Build.VERSION_CODES.O)
        override fun createChannel(context: Context) =
                NotificationChannel(channelId,
                    WorkplaceApp.getContext().getString(R.string.notification_channel_file_operations),
                    NotificationManager.IMPORTANCE_LOW)

        fun channelDescription(context: Context): String {
            return ""
        }

        // The system stores a channel under this id, so changing it creates a separate channel.
        override val channelId: String
            get() = "File Operations"

    },
    SECURITY {
        // Security and download use high importance, so their notifications can make a sound.
        @TargetApi(Build.VERSION_CODES.O)
        override fun createChannel(context: Context) =
            NotificationChannel(channelId,
                WorkplaceApp.getContext().getString(R.string.notification_channel_security),
                NotificationManager.IMPORTANCE_HIGH)

        fun channelDescription(context: Context): String {
            return ""
        }

        override val channelId: String
            get() = "Security"
    },

    DOWNLOAD_SERVICE {
        @TargetApi(Build.VERSION_CODES.O)
        override fun createChannel(context: Context) =
            NotificationChannel(channelId,
                WorkplaceApp.getContext().getString(R.string.notification_channel_download),
                NotificationManager.IMPORTANCE_HIGH)

        fun channelDescription(context: Context): String {
            return ""
        }

        override val channelId: String
            get() = "Download"
    }
}
