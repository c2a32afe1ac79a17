/*
 * Stores a WorkplaceConfiguration and a force-remove-account flag in one private SharedPreferences
 * file, whose name the caller chooses. The URL and TPM preference names give two independent
 * stores that use the same keys. Saving and reading go field by field, so both sides must use the
 * same key for each field.
 */
package com.vellevio.workplace.core.configuration

import android.content.Context
import android.content.SharedPreferences

class WorkplaceConfigurationRepository(val context: Context, repo:String) {

    /**
     * MODE_PRIVATE restricts the file to this app. Two instances built with the same repo name
     * share one underlying file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(repo, Context.MODE_PRIVATE)

    /**
     * Writing a null value removes that key, so a field that is null in the configuration also
     * reads back as null. apply writes to disk asynchronously.
     */
    fun saveConfiguration(configuration: WorkplaceConfiguration) {
        preferences.edit()
                .putString(KEY_SERVER, configuration.server)
                .putString(KEY_USER_NAME, configuration.userName)
                .putString(KEY_CLIENT_ID, configuration.clientId)
                .putString(KEY_CERTIFICATE, configuration.certificate)
                .putString(KEY_CLIENT_CERTIFICATE, configuration.clientCertificate)
                .putString(KEY_SIGNER_CERTIFICATE, configuration.signerCertificate)
                .apply()
    }

    /**
     * Never returns null in practice. If nothing is stored, every field is null, and
     * WorkplaceConfiguration.isUsable then reports false.
     */
    fun getConfiguration(): WorkplaceConfiguration? {
        return WorkplaceConfiguration(
                preferences.getString(KEY_SERVER, null),
                preferences.getString(KEY_USER_NAME, null),
                preferences.getString(KEY_CLIENT_ID, null),
                preferences.getString(KEY_CERTIFICATE, null),
                preferences.getString(KEY_CLIENT_CERTIFICATE, null),
                preferences.getString(KEY_SIGNER_CERTIFICATE, null))
    }

    /**
     * Defaults to false when the flag has never been set or after clear.
     */
    fun getForceRemoveAccount() : Boolean {

        return preferences.getBoolean(KEY_FORCE_REMOVE_ACCOUNT, false)
    }

    fun setForceRemoveAccount(forceRemove: Boolean) {
        preferences.edit().putBoolean(KEY_FORCE_REMOVE_ACCOUNT, forceRemove).apply()
    }

    /**
     * Removes the stored configuration and the force-remove flag together, for this file only.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        /**
         * Preference file names passed as repo. The KEY_ constants below are used in whichever
         * file is chosen.
         */
        const val URL_PREFERENCE_NAME = "urlConfigurationPreference"
        const val TPM_PREFERENCE_NAME = "tpmConfigurationPreference"
        const val KEY_SERVER = "configurationServer"
        const val KEY_USER_NAME = "configurationUserName"
        const val KEY_CLIENT_ID = "configurationClientId"
        const val KEY_CERTIFICATE = "configurationCertificate"
        const val KEY_CLIENT_CERTIFICATE = "configurationClientCertificate"
        const val KEY_SIGNER_CERTIFICATE = "configurationSignerCertificate"
        const val KEY_FORCE_REMOVE_ACCOUNT = "forceRemoveExistingAccount"
    }

}
