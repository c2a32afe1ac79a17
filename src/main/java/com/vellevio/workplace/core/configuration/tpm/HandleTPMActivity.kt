/*
 * Shows the TPM layout and imports the TPM file whose path or file URI arrives as the launching
 * intent's data string.
 */
package com.vellevio.workplace.core.configuration.tpm

import android.app.Activity
import android.os.Bundle
import com.vellevio.workplace.core.R

class HandleTPMActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tpm_activity)
        val tpmManager = TPMManager(this)
        tpmManager.importTpm(intent.dataString!!)
    }
}
