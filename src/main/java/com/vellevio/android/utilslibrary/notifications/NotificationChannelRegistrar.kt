/*
 * Registers a channel with the notification manager and does nothing below API 26, where channels
 * don't exist.
 */
package com.vellevio.android.utilslibrary.notifications

import android.content.Context
import android.os.Build
import com.vellevio.android.utilslibrary.extensions.notificationManager
import com.vellevio.android.utilslibrary.generic.VersionUtils

class NotificationChannelRegistrar {
    companion object {
        fun register(context: Context, notificationChannel: CortadoNotificationChannel) {
            if (VersionUtils.isAtLeastApi(Build.VERSION_CODES.O)) {
                // Registering an id that already exists updates that channel's name and
                // description rather than adding a second channel.
                context.notificationManager.createNotificationChannel(notificationChannel.createChannel(context))
            }
        }
    }
}
