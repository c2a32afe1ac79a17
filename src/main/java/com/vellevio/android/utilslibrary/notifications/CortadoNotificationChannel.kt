package com.vellevio.android.utilslibrary.notifications

import android.app.NotificationChannel
import android.content.Context

/**
 * Interface to be implemented by the sources (e.g. enums) of the notification
 * channels registered through [NotificationChannelRegistrar].
 */
interface CortadoNotificationChannel {
    /**
     * the id for the channel
     * @return String channelId
     */
    val channelId: String

    /**
     * creates the channel to be registered at the notification manager
     * @return the NotificationChannel
     */
    fun createChannel(context: Context): NotificationChannel

    /**
     * the name of the channel, e.g. taken from a string resource
     * @return String channelName
     */
    fun getChannelName(context: Context): String = createChannel(context).name.toString()
}
