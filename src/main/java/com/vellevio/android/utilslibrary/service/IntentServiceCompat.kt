package com.vellevio.android.utilslibrary.service

import android.app.IntentService
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import com.vellevio.android.utilslibrary.extensions.startServiceCompat
import com.vellevio.android.utilslibrary.generic.VersionUtils
import kotlin.jvm.JvmStatic

/**
 * Version-safe handling for [IntentService].
 *
 * For Android API 26 and up: The service is started in the foreground.
 *
 * For Android API 25 and below: The service is started as usual.
 */
abstract class IntentServiceCompat :
    IntentService("IntentServiceCompat") {

    /**
     * Both values are read on each handled intent, on API 26 and up, just before the work starts.
     */
    abstract fun getNotificationId(): Int
    abstract fun getNotification(): Notification

    /**
     * Final, so the foreground call cannot be skipped; subclasses put their work in doWork.
     */
    final override fun onHandleIntent(intent: Intent?) {
        // on API > 25 start this service in foreground mdoe
        if (VersionUtils.isAtLeastApi(Build.VERSION_CODES.O)) {
            startForeground(getNotificationId(), getNotification())
        }

        doWork(intent!!)
    }

    protected abstract fun doWork(intent: Intent)

    companion object {
        // Synchronized on the companion object, so concurrent callers start services one at a
        // time.
        @Synchronized
        @JvmStatic
        fun start(context: Context, intent: Intent) {
            context.startServiceCompat(intent)
        }
    }
}
