/*
 * Builds a configuration from the managed app restrictions that the platform's RestrictionsManager
 * provides.
 */
package com.vellevio.workplace.core.configuration

import android.content.Context
import android.content.RestrictionsManager

class WorkplaceConfigurationHelper(val context: Context) {

    val restrictedConfiguration: WorkplaceConfiguration?
        get() {
            // If the service is unavailable the cast yields null, and the getter returns null
            // instead of a configuration.
            val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?

            if (restrictionsManager != null) {
                val restrictions = restrictionsManager.applicationRestrictions

                // Only Endpoint and LogonName are mapped; the other four fields are always null.
                // Missing restriction keys also give null, so the result may not be usable.
                return WorkplaceConfiguration(
                        restrictions.getString("Endpoint", null),
                        restrictions.getString("LogonName", null),
                        null,
                        null,
                        null,
                        null)
            }

            return null
        }

}
