/*
 * Handles a configuration URL delivered as the launching intent's data. The URL is parsed into a
 * WorkplaceConfiguration that carries only server and user name, and this is sent in a broadcast
 * with action ACTION_NEW_CONFIGURATION under the "configuration" extra. Without a URL, an error
 * toast is shown. Either way the activity finishes at once.
 */
package com.vellevio.workplace.core.configuration.url

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.vellevio.android.utilslibrary.extensions.withActionAndPackage
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.configuration.WorkplaceConfiguration

class URLConfigurationActivity : Activity() {

    private fun sendResetBroadcast(configuration: WorkplaceConfiguration) {
        val intent = Intent()
        intent.withActionAndPackage(this@URLConfigurationActivity, WorkplaceConfiguration.ACTION_NEW_CONFIGURATION)
        intent.putExtra("configuration", configuration)
        sendBroadcast(intent)
    }

    private fun getConfigurationUrl(): String? {
        val intent = getIntent()
        return intent?.dataString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val configurationUrl = getConfigurationUrl()

        if (configurationUrl != null) {
            val configuration = URLConfigurationParser(configurationUrl).parse()
            sendResetBroadcast(configuration)
        } else {
            Toast.makeText(this, R.string.uc_url_error, Toast.LENGTH_SHORT).show()
        }

        finish()
    }
}
