/*
 * Decides, in the background at app start, which screen the app should go to and returns that
 * choice as an InitializationResult with a numeric code. loadInBackground first clears session
 * state and optionally logs out, then reads three configuration sources in a fixed priority:
 * managed restrictions, then the tpm preference, then the url preference. With an existing
 * account, a source that does not match the account leads to account removal (for restrictions) or
 * to a login result. A matching source is copied into the account's user data before the account
 * is authenticated and its server configuration refreshed. Without an account, the
 * highest-priority source seeds a login intent.
 */
package com.vellevio.workplace.core.initialization

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.loader.content.AsyncTaskLoader
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.account.authenticate.CortadoAccountAuthenticator
import com.vellevio.account.ccs.CCSAccount
import com.vellevio.account.ccs.CCSAccountManager
import com.vellevio.account.exception.AccountNotRemovedException
import com.vellevio.account.exception.NoConfigurationException
import com.vellevio.account.login.LoginActivity
import com.vellevio.android.httplibrary.exception.NotificationException
import com.vellevio.android.httplibrary.request.configuration.ConfigurationRequester
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.android.utilslibrary.generic.VersionUtils
import com.vellevio.android.utilslibrary.logging.Logz
import com.vellevio.commons.application.App
import com.vellevio.workplace.core.configuration.WorkplaceConfiguration
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationHelper
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationRepository
import com.vellevio.workplace.core.settings.reset.ResetHelper
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

/**
 * Results use code 0 for an authenticated account, 1 when the authenticator returned an intent to
 * show, 2 for a login intent, 5 after the account was removed, and -1 with an exception on
 * failure.
 */
class InitLoader(context: Context,
                 extras: Bundle?
) : AsyncTaskLoader<InitializationResult>(context) {

    companion object {
        var tag: String = GenericUtils.getClassSimpleName(InitLoader::class.java)
        const val loaderId = 194286

        /**
         * Boolean extra read by logoutIfRequested; when true, the current account is logged out
         * before any configuration source is read.
         */
        const val extraLogoutKey = "extraLogout"
    }

    private val options = extras

    private val accountHelper = AccountHelper(context)
    private val configurationHelper = WorkplaceConfigurationHelper(context)

    private val accountManager =  accountHelper.accountManager
    private val ccsAccountManager = CCSAccountManager.getInstance()

    private fun deleteSessionDatabase()
    {
        // Scans the app's database list and deletes only the database named exactly session.db;
        // nothing happens when it does not exist.
        val databaseList = context.databaseList()
        for (dbName in databaseList) {
            if (dbName == "session.db") {
                context.deleteDatabase(dbName)
            }
        }
    }

    /**
     * One-time move of the top-level entries of filesDir into filesDir/cortado, keeping cortado,
     * rdres and rList-com.vellevio.* files in place. Once cortado exists, later loads only move an
     * rdres found inside it back up to filesDir.
     */
    private fun moveFilesToCortadoDir()
    {
        val cortadoFilesPath = App.getContext().filesDir.absolutePath + "/"
        val cortadoFilesDir = File(cortadoFilesPath)
        val cortadoDataDirPath = App.getContext().filesDir.absolutePath + "/cortado/"
        val cortadoDataDir = File(cortadoDataDirPath)
        val cortadoDataDirExist = cortadoDataDir.exists()
        if (!cortadoDataDirExist) {
            val createdD = cortadoDataDir.mkdir()
            if (createdD) {
                val files = cortadoFilesDir.listFiles()
                // Runs only right after the cortado directory was created, so the move happens
                // once; if mkdir fails, nothing is moved and the next load tries again.
                for (file in files) {
                    val name = file.name
                    //move everything except the cortado and rdres dirs and the rList files
                    if (name != "cortado" && name != "rdres" && !name.startsWith("rList-com.vellevio.")) {
                        val destinationPath = App.getContext().filesDir.absolutePath + "/cortado/" + name
                        val source = file
                        val destination = File(destinationPath)
                        source.renameTo(destination)
                    }
                }
            }
        } else {
            //check if rdres dir exists, move and delete
            val files = cortadoDataDir.listFiles()
            for (file in files) {
                val name = file.name
                if (name == "rdres") {
                    //move files and delete dir
                    val sourcePath = file.absolutePath
                    val source = File(sourcePath)
                    val destination = App.getContext().filesDir.absolutePath + "/" + name
                    if (file.renameTo(File(destination))) {
                        FileUtils.deleteDirectory(source)
                    }
                }
            }
        }
    }

    /**
     * Reads the managed app restrictions through the configuration helper; the result may be null.
     */
    private fun loadConfiguration(): WorkplaceConfiguration?
    {
        return configurationHelper.restrictedConfiguration
    }

    /**
     * Runs at the start of every load, before any configuration is read: it deletes the session
     * database, performs the file move and calls the certificate check with a null argument,
     * discarding its result.
     */
    private fun resetState() {
        deleteSessionDatabase()
        moveFilesToCortadoDir()
        accountHelper.hasValidCertificates(null)
    }

    private fun logoutIfRequested()
    {
        // A null options bundle or a missing key both yield false, so logout only happens when the
        // caller set the extra to true.
        val requestedLogout = this.options?.getBoolean(extraLogoutKey) ?: false
        if (requestedLogout)
        {
            CCSAccountManager.getInstance().logout(context)
        }
    }

    /**
     * Each call makes a new repository over the named preference; the same names are used again to
     * read the force-remove flag and to clear stored values in createConfigurationResult.
     */
    private fun loadRepositoryConfiguration(preferenceName: String): WorkplaceConfiguration?
    {
        val repository = WorkplaceConfigurationRepository(context, preferenceName)
        return repository.getConfiguration()
    }

    /**
     * Wipes browsing service state, files, corporate drive settings and all databases before
     * removing the account, so the wipe happens even when removal then fails. Returns code 5 on
     * removal and -1 with AccountNotRemovedException otherwise.
     */
    private fun resetAndRemoveAccount(account: Account): InitializationResult {

        ResetHelper.resetBrowsingService(context)
        ResetHelper.deleteAllFiles(context)
        ResetHelper.clearCorporateDriveConf(context)
        ResetHelper.deleteAllDatabases(context)

        val wasRemoved = accountHelper.removeAccount(account)
        return if (wasRemoved) {
            InitializationResult(5, null)
        } else InitializationResult(-1, null, AccountNotRemovedException())
    }

    /**
     * Calls forceLoad each time the loader starts, so every start runs loadInBackground again
     * instead of waiting for a content change.
     */
    override fun onStartLoading() {
        super.onStartLoading()
        forceLoad()
    }

    /**
     * A configuration is usable when the account helper reports that its server and user name
     * match the existing account.
     */
    private fun isConfigurationUsable(configuration: WorkplaceConfiguration): Boolean
    {
        return accountHelper.matchesAccount(configuration.server, configuration.userName)
    }

    override fun loadInBackground(): InitializationResult? {
        resetState()

        logoutIfRequested()

        val restrictedConfig = loadConfiguration()
        val tpmConfig = loadRepositoryConfiguration("tpmConfigurationPreference")
        val urlConfig = loadRepositoryConfiguration("urlConfigurationPreference")

        // A source counts only when it exists and has at least one value; an empty stored
        // configuration is treated like no configuration.
        val hasRestrictedConfig = restrictedConfig != null && restrictedConfig.hasAnyValue()
        val hasTpmConfiguration = tpmConfig != null && tpmConfig.hasAnyValue()
        val hasUrlConfiguration = urlConfig != null && urlConfig.hasAnyValue()
        val tpmRepository = WorkplaceConfigurationRepository(context, "tpmConfigurationPreference")
        // Read from a separate repository instance over the tpm preference; when set, even a
        // matching tpm configuration sends the user to login.
        val forceRemoveTpmAccount = tpmRepository.getForceRemoveAccount()

        val hasAccount = accountHelper.hasAccount()
        val initLoaderResult = if (hasAccount) {
            val ccsAccount = ccsAccountManager.getCcsAccount(context)
            // This first when checks only the highest-priority source that is present, and that
            // source's match with the account decides whether loading stops early. When it
            // matches, no branch returns and control falls through to storing and authenticating.
            when {
                hasRestrictedConfig -> {
                    // This null check cannot fail once hasRestrictedConfig is true; it only
                    // narrows the type so the value can be passed on as non-null. The same pattern
                    // is used for the other sources below.
                    if (restrictedConfig == null) {
                        throw NullPointerException()
                    } else {
                        if (!isConfigurationUsable(restrictedConfig)) {
                            // A restriction naming another server or user wipes local data and
                            // removes the account instead of offering a login.
                            val result = resetAndRemoveAccount(ccsAccount.account)
                            Logz.logWarn("Test", result.resultCode.toString())
                            return result
                        }
                    }
                }
                !hasRestrictedConfig && hasTpmConfiguration -> {
                    if (tpmConfig == null) {
                        throw NullPointerException()
                    } else {
                        // Equivalent to a mismatch or the force flag being set. For example, a
                        // matching tpm configuration with forceRemoveTpmAccount true still returns
                        // a code 2 login result, with the tpm preference cleared and the flag
                        // passed on as the string true.
                        if (!isConfigurationUsable(tpmConfig) || (isConfigurationUsable(tpmConfig) && forceRemoveTpmAccount)) {
                            val result = createConfigurationResult(tpmConfig, "tpm", true, forceRemoveTpmAccount)
                            Logz.logWarn("Test", result.resultCode.toString())
                            return result
                        }
                    }
                }
                !hasRestrictedConfig && !hasTpmConfiguration && hasUrlConfiguration -> {
                    if (urlConfig == null) {
                        throw NullPointerException()
                    } else {
                        if (!isConfigurationUsable(urlConfig)) {
                            // A mismatching url configuration clears the url preference and
                            // returns a login result that does not ask to force-remove the
                            // account.
                            val result = createConfigurationResult(urlConfig, "url", true, false)
                            Logz.logWarn("Test", result.resultCode.toString())
                            return result
                        }
                    }
                }
            }

            when {
                hasRestrictedConfig -> {
                    if (restrictedConfig == null) {
                        throw NullPointerException()
                    } else {
                        storeConfiguration(restrictedConfig)
                    }
                }
                hasTpmConfiguration -> {
                    if (tpmConfig == null) {
                        throw NullPointerException()
                    } else {
                        storeConfiguration(tpmConfig)
                    }
                }
                hasUrlConfiguration -> {
                    if (urlConfig == null) {
                        throw NullPointerException()
                    } else {
                        storeConfiguration(urlConfig)
                    }
                }
            }

            // Its result becomes the loader result, so codes 0, 1 or -1 can come back from here.
            checkAccountConfiguration(ccsAccount)
        } else {
            // Without an account, the login intent is seeded from the highest-priority source;
            // when none exists, it carries no configuration values and the type manual. Nothing is
            // cleared on this path.
            when {
                hasRestrictedConfig -> createLoginResult(restrictedConfig,"restriction")
                hasTpmConfiguration -> createLoginResult(tpmConfig, "tpm")
                hasUrlConfiguration -> createLoginResult(urlConfig, "url")
                else -> createLoginResult(null, "manual")
            }
        }
        Logz.logWarn("Test", initLoaderResult.resultCode.toString())
        return initLoaderResult
    }

    /**
     * Authenticates first and looks at the account's configuration only on code 0. A missing
     * configuration gives -1 with NoConfigurationException. An invalid one is fetched again from
     * the server using the host, account name and stored password, and the returned JSON is
     * applied; any exception there gives -1 with that exception. In every other case the
     * authentication result is returned unchanged, so a code 1 or -1 result skips the
     * configuration check.
     */
    private fun checkAccountConfiguration(ccsAccount: CCSAccount): InitializationResult
    {
        val androidAccount = ccsAccount.account
        val authenticateResult = authenticateAccount(androidAccount)
        if (authenticateResult.resultCode == 0) {
            val configuration = ccsAccount.configuration
                    ?: return InitializationResult(-1, null, NoConfigurationException())

            if (!configuration.isValid) {
                try {
                    val requester = ConfigurationRequester(context)
                    val systemConfig = configuration.systemConfiguration
                    val password = accountManager.getPassword(androidAccount)
                    val json = requester.fetchConfiguration(systemConfig.hostEx, androidAccount.name, password).configurationJson
                    ccsAccountManager.applyConfigurationJson(context, json)
                } catch (e: Exception) {
                    return InitializationResult(-1, null, e)
                }
            }
        }

        return authenticateResult
    }

    /**
     * With a stored password, the configuration update and the token fetch run inside a catch. Any
     * exception becomes an error bundle, which buildResult maps to -1. Without a password, only
     * the token fetch runs, inside the same kind of catch.
     */
    private fun authenticateAccount(account: Account): InitializationResult {
        val accountPassword = accountManager.getPassword(account)
        val result: InitializationResult

        result = if (accountPassword != null) {
            val authToken: Bundle = try {
                // Runs before the token fetch, so if it throws, no token is fetched and the error
                // bundle is built from its exception.
                ccsAccountManager.forceConfigurationUpdate(context)
                fetchAuthToken(account)

            } catch (e: Exception) {
                CortadoAccountAuthenticator.buildErrorBundle(context, e, null, accountHelper)
            }

            buildResult(account, authToken)

        } else {
            val authToken: Bundle = try {
                fetchAuthToken(account)
            } catch (e: Exception) {
                CortadoAccountAuthenticator.buildErrorBundle(context, e, null, accountHelper)
            }
            buildResult(account, authToken)
        }

        return result
    }

    /**
     * Copies the client id and three certificates into the account's user data, under the same
     * keys the login bundle uses.
     */
    private fun storeConfiguration(configuration: WorkplaceConfiguration)
    {
        accountHelper.setUserData("bundleClientId", configuration.clientId)
        accountHelper.setUserData("bundleCertificate", configuration.certificate)
        accountHelper.setUserData("bundleClientCertificate", configuration.clientCertificate)
        accountHelper.setUserData("bundleSignerCertificate", configuration.signerCertificate)
    }

    /**
     * Above API 25 it first peeks the cached token and asks the authenticator only when that token
     * is null or empty; otherwise it builds a bundle from the account name, account type and
     * cached token. On older versions it blocks on the AccountManager future, which is reached
     * only from loadInBackground, off the main thread.
     */
    private fun fetchAuthToken(account: Account): Bundle {
        val authToken: Bundle
        if (VersionUtils.isAboveApi25()) {
            val token = accountManager.peekAuthToken(account, accountHelper.authTokenType)
            if (TextUtils.isEmpty(token)) {
                authToken = CortadoAccountAuthenticator.fetchAuthToken(context, null, account, accountHelper.authTokenType)
            } else {

                authToken = Bundle()
                authToken.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                authToken.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                authToken.putString(AccountManager.KEY_AUTHTOKEN, token)
            }
        } else {
            val future = accountManager.getAuthToken(account, accountHelper.authTokenType, null, false, null, null)
            authToken = future.result
        }
        return authToken
    }

    /**
     * Maps the token bundle to a result. A KEY_INTENT entry gives code 1 with the bundle. An error
     * code is turned into an IOException carrying the error message, so it goes through the catch
     * below. Anything else refreshes the credentials and gives code 0.
     */
    private fun buildResult(account: Account, authToken: Bundle): InitializationResult {

        try {
            return if (authToken.containsKey(AccountManager.KEY_INTENT)) {
                InitializationResult(1, authToken)
            } else if (authToken.containsKey(AccountManager.KEY_ERROR_CODE)) {
                throw IOException(authToken.getString(AccountManager.KEY_ERROR_MESSAGE))

            } else {
                ccsAccountManager.refreshCredentials(context)
                // The token is invalidated after the credentials refresh unless keeping the user
                // password is enabled; the returned bundle still contains it.
                if (!ccsAccountManager.isKeepUserPasswordEnabled(context)) {
                    accountHelper.invalidateAuthToken(account)
                }

                InitializationResult(0, authToken)
            }

        } catch (e: Exception) {
            if (e is IOException) {
                val msg = e.message ?: throw NullPointerException()
                // A message containing Notification is split on commas into a text part and then
                // two longs. For example, "Notification text,12,34" gives
                // NotificationException(12, 34, "Notification text"). dropLastWhile removes
                // trailing empty parts, as Java's String.split does.
                if (msg.contains("Notification")) {
                    val modHistoryItem = ",".toRegex().split(msg)
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                    return InitializationResult(-1, null, NotificationException(java.lang.Long.parseLong(modHistoryItem[1]), java.lang.Long.parseLong(modHistoryItem[2]), modHistoryItem[0]))
                }
            }

            // All other exceptions, including IOExceptions without Notification in their message,
            // become code -1 carrying the exception.
            e.printStackTrace()
            val result = InitializationResult(-1, null, e)
            return result
        }

    }

    /**
     * Login results never clear a stored preference and never ask to force-remove the account.
     */
    private fun createLoginResult(configuration: WorkplaceConfiguration?, configurationType: String): InitializationResult
    {
        return createConfigurationResult(configuration, configurationType, false, false)
    }

    /**
     * Clears the url or tpm preference when asked, so the next load no longer finds that
     * configuration; other types, such as restriction and manual, clear nothing.
     */
    private fun createConfigurationResult(configuration: WorkplaceConfiguration?, configurationType: String, clearPreference: Boolean,  forceRemoveExistingAccount: Boolean): InitializationResult
    {
        if (clearPreference) {
            when(configurationType) {
                "url" -> {
                    val urlRepository = WorkplaceConfigurationRepository(context, "urlConfigurationPreference")
                    urlRepository.clear()
                }
                "tpm" -> {
                    val tpmRepository = WorkplaceConfigurationRepository(context, "tpmConfigurationPreference")
                    tpmRepository.clear()
                }
            }
        }

        val resultData = Bundle()

        val intent = Intent(context, LoginActivity::class.java)
        val loginBundle = Bundle()
        // The flags are stored as strings: the start flag through booleanToFlag, and
        // forceRemoveExistingAccount through toString, which gives true or false.
        loginBundle.putString("keyAccountStartFromApp", GenericUtils.booleanToFlag(true))
        loginBundle.putString("keyConfigurationType", configurationType)
        loginBundle.putString("forceRemoveExistingAccount", forceRemoveExistingAccount.toString())

        // With a null configuration, as for manual login, only the start flag, the type and the
        // force-remove flag are set.
        if (configuration != null) {
            loginBundle.putString("keyAccountOriginalServer", configuration.server)
            loginBundle.putString("bundleUsername", configuration.userName)
            loginBundle.putString("bundleClientId", configuration.clientId)
            loginBundle.putString("bundleCertificate", configuration.certificate)
            loginBundle.putString("bundleClientCertificate", configuration.clientCertificate)
            loginBundle.putString("bundleSignerCertificate", configuration.signerCertificate)
        }

        intent.putExtra("loginBundle", loginBundle)
        // The LoginActivity intent is returned inside the result bundle under initLoginBundle with
        // code 2; starting it is left to whoever receives the result.
        resultData.putParcelable("initLoginBundle", intent)

        return InitializationResult(2, resultData)
    }
}
