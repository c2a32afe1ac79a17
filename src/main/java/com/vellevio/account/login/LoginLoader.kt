/*
 * Runs a login off the main thread: it validates the client certificates, fetches the server
 * configuration with the given credentials, adds, keeps or replaces the stored account, applies
 * configuration and password settings, and fills a result bundle with either account name, type
 * and auth token or a KEY_ERROR message. The result Intent is posted on the default EventBus as a
 * LoginFinishedEvent. Replacing an account sends a reset request and blocks until the local
 * ACTION_RESET_RESPONSE broadcast reaches the receiver registered at construction, which is
 * unregistered when loadInBackground ends.
 */
package com.vellevio.account.login

import android.accounts.Account
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import androidx.loader.content.AsyncTaskLoader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.vellevio.account.R
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.account.ccs.CCSAccountManager
import com.vellevio.account.exception.AccountNotCreatedException
import com.vellevio.account.exception.AccountNotRemovedException
import com.vellevio.android.httplibrary.exception.ConnectFailedException
import com.vellevio.android.httplibrary.exception.HttpResponseException
import com.vellevio.android.httplibrary.exception.LogonFailedException
import com.vellevio.android.httplibrary.exception.NotificationException
import com.vellevio.android.httplibrary.exception.ServerLicenseException
import com.vellevio.android.httplibrary.exception.XCBStatusException
import com.vellevio.android.httplibrary.request.configuration.ConfigurationRequester
import com.vellevio.android.utilslibrary.extensions.withActionAndPackage
import com.vellevio.android.utilslibrary.generic.GenericUtils
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLException

class LoginLoader(context: Context,
                  private val password: String,
                  private val accountBundle: Bundle,
                  private val clientCertificatePassword: String) : AsyncTaskLoader<Intent>(context) {
    private val TAG = GenericUtils.getClassSimpleName(LoginLoader::class.java)

    /**
     * Read once at construction; either is null when its bundle key is missing and is passed on as
     * null.
     */
    private val serverUrl = accountBundle.getString("bundleServer")
    private val username = accountBundle.getString("bundleUsername")

    private val accountHelper = AccountHelper(context)

    /**
     * The bundle's username names the account and the whole bundle becomes its user data; a false
     * result from addAccountExplicitly, for example when the account already exists, becomes
     * AccountNotCreatedException.
     */
    private fun addAccount() {
        val accountCreationSuccess = accountHelper.accountManager
                .addAccountExplicitly(Account(accountBundle.getString("bundleUsername")!!, accountHelper.accountType), null, accountBundle)

        if (!accountCreationSuccess) {
            throw AccountNotCreatedException()
        }
    }

    private fun unregisterResetReceiver() {
        LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(resetReceiver)
    }

    /**
     * The reset request goes out as an ordinary broadcast, but its answer is expected through
     * LocalBroadcastManager; removal and re-adding start only after the latch opens, and either
     * failing throws.
     */
    private fun recreateAccount() {
        val resetIntent = Intent()
        resetIntent.withActionAndPackage(context, "com.vellevio.android.START_RESET")
        context.sendBroadcast(resetIntent)

        // Blocks the loader thread until resetReceiver counts down; the latch holds one count, so
        // any later await in this loader returns at once.
        resetLatch.await()

        val removeAccountSuccess = accountHelper.removeCurrentAccount()
        if (!removeAccountSuccess) {
            throw AccountNotRemovedException()
        }

        addAccount()
    }

    private val resetLatch = CountDownLatch(1)

    /**
     * Must stay above the init block: initializers and init blocks run in textual order, so moving
     * it below would register a null receiver.
     */
    private val resetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any delivered intent opens the latch; the IntentFilter in init already limits it to
            // ACTION_RESET_RESPONSE.
            if (intent != null) {
                resetLatch.countDown()
            }
        }
    }

    init {
        LocalBroadcastManager.getInstance(context.applicationContext).registerReceiver(resetReceiver, IntentFilter(ACTION_RESET_RESPONSE))
    }

    override fun loadInBackground(): Intent? {
        val resultBundle = Bundle()

        try {
            // When validation fails only KEY_ERROR is set and no request is sent.
            val certificatesSuccessfullyLoaded = accountHelper.validateCertificates(accountBundle, clientCertificatePassword)

            if (!certificatesSuccessfullyLoaded) {
                resultBundle.putString(KEY_ERROR, "Error while init SSL")
            } else {
                val configurationWrapper = ConfigurationRequester(context)
                        .fetchConfiguration(serverUrl, username, password)

                // No account yet is added; an account matching server and user is kept unless
                // forceRemoveExistingAccount asks otherwise; any other account is replaced.
                if (!accountHelper.hasAccount()) {
                    addAccount()
                } else if (accountHelper.matchesAccount(serverUrl, username)) {
                    // The flag is a string: toBoolean is true only for "true" in any letter case,
                    // so "TRUE" forces removal while a missing key or "yes" does not.
                    val forceRemoveExistingAccount = accountBundle.getString("forceRemoveExistingAccount", "false")!!.toBoolean()
                    if (forceRemoveExistingAccount) {
                        recreateAccount()
                    }
                    // No Else:
                    // If the account already exists, we DO NOT ADD IT AGAIN
                } else {
                    recreateAccount()
                }

                val ccsAccountManager = CCSAccountManager.getInstance()
                ccsAccountManager.applyConfiguration(context, configurationWrapper.getConfigurationJson(), false)

                ccsAccountManager.setUserPassword(context, password)
                val canSaveLocalPassword = accountHelper.getUserData("keyCCSLocalPasswordStorageEnabled")
                val canSaveLocalPasswordServer = accountHelper.getUserData("keyCCSLocalPasswordStorageAllowed")
                // False only when both flags are non-empty and at least one is not "1": ("1","1")
                // keeps the password, ("1","0") drops it, and ("","0") keeps it because one flag
                // is empty.
                val keepUserPassword =
                        !((!TextUtils.isEmpty(canSaveLocalPassword) && !TextUtils.isEmpty(canSaveLocalPasswordServer)) && ((canSaveLocalPassword != "1") || (canSaveLocalPasswordServer != "1")))

                ccsAccountManager.setKeepUserPassword(context, keepUserPassword)

                val authToken = configurationWrapper.getAuthToken()
                // Success needs a non-empty token; the password joins the result only when it may
                // be kept.
                if (authToken != null && !TextUtils.isEmpty(authToken)) {

                    resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, username)
                    resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountHelper.accountType)
                    resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken)

                    if (keepUserPassword) {
                        resultBundle.putString(KEY_PASSWORD, password)
                    }
                } else {
                    resultBundle.putString(KEY_ERROR, context.getString(R.string.error_unknown))
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()

            // Branches are tried in order and the first matching type picks the message, so any
            // IOException, like the two account exceptions, reports a failed account add.
            resultBundle.putString(KEY_ERROR, when (exception) {
                is AccountNotCreatedException, is IOException, is AccountNotRemovedException -> context.getString(R.string.error_add_account_failed)
                is LogonFailedException -> context.getString(R.string.error_invalid_credentials)
                is NotificationException -> {
                    // sourceId is tested bit by bit, bit 1 first: 3 takes the reset branch, 2 with
                    // targetId 1024 gives the device count message, and 4 falls to the unknown
                    // error.
                    when {
                        (exception.sourceId and 1L == 1L) -> {
                            // Broadcasts a reset start carrying sourceId and stores an empty
                            // string as the error instead of a message.
                            val initResetIntent = Intent()
                            initResetIntent.withActionAndPackage(context, "com.vellevio.android.action.INIT_RESET")
                            context.sendBroadcast(initResetIntent.putExtra("extraNotificationCode", exception.sourceId))
                            ""
                        }
                        exception.sourceId and 2L == 2L -> {
                            when (exception.targetId) {
                                2L -> context.getString(R.string.error_logon_count_maxed)
                                1L -> context.getString(R.string.error_account_locked)
                                1024L -> context.getString(R.string.error_max_device_count_reached)
                                else -> context.getString(R.string.error_unknown)
                            }
                        }
                        else -> context.getString(R.string.error_unknown)
                    }
                }
                is ConnectFailedException -> {
                    val cause = exception.cause
                    when {
                        (cause != null && cause is SSLException) || cause is GeneralSecurityException -> context.getString(R.string.error_ssl_error)
                        cause != null && cause is UnknownHostException -> context.getString(R.string.error_server_not_responding)
                        else -> context.getString(R.string.error_connection_failed)
                    }
                }
                is HttpResponseException -> {
                    when (exception.statusCode) {
                        503 /* HttpURLConnection.HTTP_UNAVAILABLE */ -> {
                            context.getString(R.string.server_error_not_found)
                        }

                        else -> context.getString(R.string.error_unknown)
                    }
                }
                is ServerLicenseException -> context.getString(R.string.error_no_license_found)
                is XCBStatusException -> context.getString(R.string.error_xcb_status, exception.statusCode.toLong())
                else -> context.getString(R.string.error_unknown)
            })
        } finally {
            // Runs on success and failure alike, so the receiver from init is removed whenever
            // loading ends.
            unregisterResetReceiver()
        }

        val resultIntent = Intent()
        resultIntent.putExtras(resultBundle)

        // The result travels through EventBus; the loader callback only receives the null returned
        // below.
        EventBus.getDefault().post(LoginFinishedEvent(resultIntent))

        return null
    }

    companion object {
        const val LOADER_ID = 1714618

        //Bundle keys for answer
        const val KEY_PASSWORD = "keyPassword"
        /**
         * Set only on failure; a successful result carries account name, type and token instead.
         */
        const val KEY_ERROR = "keyError"

        /**
         * Action matched by resetReceiver; recreateAccount waits for a local broadcast with it.
         */
        const val ACTION_RESET_RESPONSE = "com.vellevio.android.RESET_RESPONSE"
    }
}
