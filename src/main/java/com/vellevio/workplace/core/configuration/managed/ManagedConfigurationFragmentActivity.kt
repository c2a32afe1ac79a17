/*
 * Listens for changes to the app's managed restrictions only between onResume and onPause, and
 * checks the restricted configuration's server and user name against the stored account. A match
 * tags the account with configuration type "restriction" and calls the subclass's
 * applyManagedConfiguration, while a mismatch calls restartWithoutMessage. When there are no
 * restricted values, a disabled file-access flag triggers a reset.
 */
package com.vellevio.workplace.core.configuration.managed

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationHelper
import com.vellevio.workplace.core.errorhandling.ErrorHandlingFragmentActivity
import com.vellevio.workplace.core.settings.reset.ResetHelper

@SuppressLint("Registered")
abstract class ManagedConfigurationFragmentActivity : ErrorHandlingFragmentActivity() {

    protected val restrictionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val accountHelper = AccountHelper(context)
            val isRestrictionType = accountHelper.getUserData("keyConfigurationType") == "restriction"
            val managedConfigurationRepository = WorkplaceConfigurationHelper(context).restrictedConfiguration

            if (managedConfigurationRepository != null && managedConfigurationRepository.hasAnyValue()) {
                val hasMatchingUser = accountHelper.matchesAccount(managedConfigurationRepository.server, managedConfigurationRepository.userName)
                // Both branches give the same outcome: a matching user leads to
                // applyManagedConfiguration and a non-matching one to restartWithoutMessage. The
                // type tag is written only when it was not already "restriction".
                if (!isRestrictionType) {
                    if (hasMatchingUser) {
                        accountHelper.setUserData("keyConfigurationType", "restriction")
                        applyManagedConfiguration()
                    }else {
                        restartWithoutMessage()
                    }
                }else {
                    if (!hasMatchingUser) {
                        restartWithoutMessage()
                    }else {
                        applyManagedConfiguration()
                    }
                }
            }else if (!getSharedPreferences("fileAccessEnabledPreference", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
                ResetHelper.reset(this@ManagedConfigurationFragmentActivity, null, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        registerReceiver(restrictionsReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // This must pair with the registration in onResume, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(restrictionsReceiver)
    }

    abstract fun applyManagedConfiguration()
}
