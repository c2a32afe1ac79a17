/*
 * Kotlin extensions on Context and Intent: typed getters for system services, an intent limited to
 * this app's package, and a service start that uses the foreground variant from API 26 on.
 */
@file:JvmName("ExtensionsKt")

package com.vellevio.android.utilslibrary.extensions

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.vellevio.android.utilslibrary.generic.VersionUtils

/**
 * Changes the same intent and returns it so calls can be chained; the package limits which
 * components the intent can reach to this app.
 */
fun Intent.withActionAndPackage(context: Context, action: String): Intent {
    this.action = action
    setPackage(context.packageName)
    return this
}

val Context.keyguardManager: KeyguardManager
    get() = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

@SuppressLint("InlinedApi")
fun Context.getDevicePolicyManager(): DevicePolicyManager =
    getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

/**
 * On O and later the started service must call startForeground soon, or the system stops it with
 * an error.
 */
fun Context.startServiceCompat(serviceIntent: Intent) {
    if (VersionUtils.isAtLeastApi(Build.VERSION_CODES.O)) {
        startForegroundService(serviceIntent)
    } else {
        startService(serviceIntent)
    }
}
