/*
 * Application entry point that runs setup steps in a fixed order on every process start. It
 * initialises the preview engine, registers the notification channels from both enums, routes
 * saved state through Bridge using Icepick, and finally starts Koin with the module list.
 * Registration ends by broadcasting to this package that the channels exist.
 */
package com.vellevio.workplace.core.application

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vellevio.android.utilslibrary.notifications.NotificationChannelRegistrar
import com.vellevio.commons.application.App
import com.vellevio.printing.ui.PrintingNotificationChannels
import com.vellevio.workplace.core.koin.OpenFileModule
import com.vellevio.workplace.core.notifications.WorkplaceNotificationChannels
import com.vellevio.workplace.core.preview.utils.RadaeeLazyInitializer
import com.livefront.bridge.Bridge
import com.livefront.bridge.SavedStateHandler
import icepick.Icepick
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module

class WorkplaceApp: App() {

    override fun onCreate() {
        super.onCreate()
        // Koin is started last, so nothing run by the earlier steps can resolve Koin dependencies.
        initPreviewEngine()
        registerNotificationChannels()
        initBridge()
        initKoin()
    }

    private fun initBridge() {
        // Bridge hands each target's saved state to Icepick for both save and restore. Icepick
        // therefore decides what is written into the bundle.
        Bridge.initialize(applicationContext, object : SavedStateHandler {
            override fun restoreInstanceState(target: Any, bundle: Bundle?) {
                Icepick.restoreInstanceState(target, bundle)
            }

            override fun saveInstanceState(target: Any, state: Bundle) {
                Icepick.saveInstanceState(target, state)
            }
        })
    }

    private fun initKoin() {
        // startKoin may run only once per process; a second start throws. That is why it lives in
        // onCreate.
        startKoin {
            androidContext(this@WorkplaceApp)
            modules(getKoinModules())
        }
    }

    private fun initPreviewEngine() {
        RadaeeLazyInitializer.getInstance().initialize(this)
    }

    private fun getKoinModules(): List<Module> = listOf(
            OpenFileModule.openWithModule
    )

    private fun registerNotificationChannels() {

        val utilsLibRegistrar = NotificationChannelRegistrar

        // Every value of both enums is registered, so a new enum constant gets its channel with no
        // change here.
        for (channels in WorkplaceNotificationChannels.values()) {
           utilsLibRegistrar.register(this, channels)
        }

        for (channels in PrintingNotificationChannels.values()) {
            utilsLibRegistrar.register(this, channels)
        }

        // Tell the MDM that the notification channels are registered
        val intent = Intent("com.vellevio.android.mdm.REGISTER_NOTIFICATION_CHANNELS")

        // Only receivers inside your package can receive the intent
        intent.`package` = packageName

        // Sent after both loops, so a receiver never sees the broadcast before the channels are
        // registered.
        sendBroadcast(intent)
    }

    companion object {
        /**
         * Synchronized on the companion object; it only delegates to App.getContext.
         */
        @Synchronized
        fun getContext(): Context {
            return App.getContext()
        }
    }
}
