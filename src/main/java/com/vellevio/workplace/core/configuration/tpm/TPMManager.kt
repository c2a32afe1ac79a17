/*
 * Imports a TPM file from a local path. The file is parsed, turned into a WorkplaceConfiguration
 * saved in the "tpmConfigurationPreference" repository, and then deleted whether or not parsing
 * succeeded. If the stored account is already TPM-configured for the same server and user, the
 * file's signature is checked against the account's bundle signer certificate, and a failed check
 * marks the repository to force account removal. Unless called with fromInitActivity set, a
 * successful import then starts InitActivity.
 */
package com.vellevio.workplace.core.configuration.tpm

import android.content.Context
import android.widget.Toast
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.tpm.Base64
import com.vellevio.tpm.StreamCopier
import com.vellevio.tpm.TPM
import com.vellevio.tpm.TPMHandler
import com.vellevio.tpm.TPMValidator
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.configuration.WorkplaceConfiguration
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationRepository
import com.vellevio.workplace.core.initialization.InitActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

class TPMManager(val context: Context) {

    private val accountHelper: AccountHelper = AccountHelper(context)

    /**
     * Reads the whole file into memory and verifies it against the Base64-decoded
     * "bundleSignerCertificate" user data. Any IOException yields false.
     */
    private fun verifySignature(tpmFile: String): Boolean {
        try {
            val bout = ByteArrayOutputStream()
            FileInputStream(File(tpmFile)).use { fileInputStream ->
                StreamCopier().copy(fileInputStream, bout)
            }
            val certificate = accountHelper.getUserData("bundleSignerCertificate")
            return TPMValidator.verify(bout.toByteArray(), Base64.decodeBytes(certificate!!.toByteArray()))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns null when the file does not exist. Otherwise the stream goes to
     * TPMHandler.parseStream, and its result is returned as is.
     */
    private fun loadTpm(tpmFile: String): TPM? {
        return try {
            val fileInputStream = FileInputStream(File(tpmFile))
            TPMHandler.parseStream(fileInputStream)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }

    }

    fun importTpm(tpmPathParam: String, fromInitActivity: Boolean = false) {
        var tpmPath = tpmPathParam
        if (tpmPath.startsWith("file://")) {
           tpmPath = tpmPath.substring(7, tpmPath.length)
        }

        // Every read of the file, including verifySignature, runs inside this try, so the deletion
        // in the finally block happens only after the last read.
        try {
            val tpm = loadTpm(tpmPath)
            if (tpm == null) {
                Toast.makeText(context, R.string.tpm_no_valid_tpm, Toast.LENGTH_LONG).show()
                // The finally block still deletes the file, but InitActivity is not started on
                // this path.
                return
            }else {
                val configuration = buildConfiguration(tpm)
                val repository = WorkplaceConfigurationRepository(context, "tpmConfigurationPreference")
                repository.saveConfiguration(configuration)

                // Force account removal only when the TPM targets the current TPM-configured account but its signature does not verify.
                val forceTpmFileCleanUp =  accountHelper.hasAccount() &&
                        accountHelper.getUserData("keyConfigurationType") == "tpm" &&
                        accountHelper.matchesAccount(tpm.getServer(), tpm.getUsername()) &&
                        !verifySignature(tpmPath)

                repository.setForceRemoveAccount(forceTpmFileCleanUp)
            }
        }finally {
            deleteFile(tpmPath)
        }
        if (!fromInitActivity) {
            startInitActivity()
        }
    }

    private fun startInitActivity() {
        context.startActivity(InitActivity.createIntent(context))
    }

    private fun buildConfiguration(tpm: TPM): WorkplaceConfiguration {
        return WorkplaceConfiguration(
                server = tpm.getServer(),
                userName = tpm.getUsername(),
                clientId = tpm.getClientId(),
                certificate = toBase64String(tpm.getCertificate()),
                clientCertificate = toBase64String(tpm.getClientCertificate()),
                signerCertificate = toBase64String(tpm.getSignerCertificate()))
    }

    /**
     * Null and empty byte arrays both become null, so an empty certificate is stored the same way
     * as an absent one.
     */
    private fun toBase64String(data: ByteArray?): String? {
        return when {
            data == null -> null
            data.isEmpty() -> null
            else -> String(Base64.encodeToBytes(data))
        }
    }

    private fun deleteFile(tpmFile: String) {
        val file = File(tpmFile)
        file.delete()
    }

}
