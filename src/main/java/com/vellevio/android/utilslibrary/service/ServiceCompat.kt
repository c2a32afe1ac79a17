package com.vellevio.android.utilslibrary.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import com.vellevio.android.utilslibrary.extensions.startServiceCompat
import com.vellevio.android.utilslibrary.generic.VersionUtils
import kotlin.jvm.JvmStatic

/**
 * Version-safe handling for [Service].
 *
 * For Android API 26 and up: The service is started in the foreground.
 *
 * For Android API 25 and below: The service is started as usual.
 */
abstract class ServiceCompat : Service() {

    abstract fun getNotificationId(): Int
    abstract fun getNotification(): Notification

    /**
     * Final, so the foreground step always runs first; subclasses override handleStartCommand
     * instead.
     */
    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // on API > 25 start this service in foreground mode
        if (VersionUtils.isAtLeastApi(Build.VERSION_CODES.O)) {
            // Runs on every start command, not only the first, on API 26 and up.
            startForeground(getNotificationId(), getNotification())
        }

        // A sticky restart delivers no intent; an empty one for this service stands in for it.
        return handleStartCommand(intent ?: Intent(this, javaClass), flags, startId)
    }

    /**
     * The default keeps Service's own return value for the given intent and flags.
     */
    open fun handleStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, serviceIntent: Intent) {
            context.startServiceCompat(serviceIntent)
        }
    }
}
