/*
 * Declares the printing notification channel that the application registers: a low-importance
 * channel with id "Printing" and a name read from string resources.
 */
package com.vellevio.printing.ui

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.vellevio.android.utilslibrary.notifications.CortadoNotificationChannel
import com.vellevio.printing.R

enum class PrintingNotificationChannels: CortadoNotificationChannel {

    PRINTING {

        // NotificationChannel exists only from API 26, so this must not be called on older
        // devices.
        @TargetApi(Build.VERSION_CODES.O)
        override fun createChannel(context: Context): NotificationChannel {
            val name = context.getString(R.string.notification_channel_printing)

            return NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
        }

        fun getDescription(context: Context) = ""

        // Android keeps channels by id, so changing this string registers a second, separate
        // channel on devices that already have this one.
        override val channelId: String
            get() = "Printing"
    }
}
