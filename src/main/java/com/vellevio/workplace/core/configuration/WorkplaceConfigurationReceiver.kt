/*
 * Receives a configuration broadcast, stores the configuration in the URL preference file, and
 * then launches InitActivity. A null intent or a missing configuration extra is ignored, and in
 * that case nothing is saved or launched.
 */
package com.vellevio.workplace.core.configuration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vellevio.workplace.core.initialization.InitActivity

/**
 * This Broadcast receiver handles new configuration for the workplace app.
 */
class WorkplaceConfigurationReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            val configuration: WorkplaceConfiguration? = it.getParcelableExtra(WorkplaceConfiguration.CONFIGURATION_EXTRA)
            configuration?.let {
                // Always writes to the URL_PREFERENCE_NAME file, never the TPM one.
                val repository = WorkplaceConfigurationRepository(context, WorkplaceConfigurationRepository.URL_PREFERENCE_NAME)
                repository.saveConfiguration(configuration)
                // The activity starts right after saveConfiguration. apply updates the in-memory
                // preferences at once, so reads from the same process already see the new values.
                context.startActivity(InitActivity.createIntent(context))
            }
        }
    }

}
