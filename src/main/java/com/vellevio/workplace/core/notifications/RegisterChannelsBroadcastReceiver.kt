/*
 * Registers every workplace and printing notification channel with NotificationChannelRegistrar on
 * the REGISTER_NOTIFICATION_CHANNELS action and ignores all other actions.
 */
package com.vellevio.workplace.core.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vellevio.android.utilslibrary.notifications.NotificationChannelRegistrar
import com.vellevio.printing.ui.PrintingNotificationChannels

class RegisterChannelsBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or context throws here through the non-null assertions instead of being
        // skipped.
        if (intent!!.action == "com.vellevio.android.mdm.REGISTER_NOTIFICATION_CHANNELS") {
            for (channel in WorkplaceNotificationChannels.values()) {
                NotificationChannelRegistrar.register(context!!, channel)
            }

            for (channel in PrintingNotificationChannels.values()) {
                NotificationChannelRegistrar.register(context!!, channel)
            }
        }
    }
}
