/*
 * On any broadcast it receives, ignores the incoming intent and sends a new broadcast with a fixed
 * action, limited by setPackage to its own app's package.
 */
package com.vellevio.commons.locale

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocaleChangedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val registerIntent =
            Intent("com.vellevio.android.mdm.REGISTER_NOTIFICATION_CHANNELS")

        registerIntent.setPackage(context!!.packageName)
        context.sendBroadcast(registerIntent)
    }

}
