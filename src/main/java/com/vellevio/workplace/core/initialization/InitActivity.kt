/*
 * Start-up activity that runs initialization through a loader and, from the loader's result code,
 * opens browsing, starts a login screen for a result, reruns the loader, or shows an error. The
 * same loader id is used in onCreate, in onActivityResult after a successful login, and when the
 * result asks for a rerun. onLoadFinished destroys the loader first, so each initLoader call
 * builds a new InitLoader. The logout flag and the logout message come from the launch intent and
 * are each removed from it after their first use. Error texts go through a Handler to a dialog
 * that cannot be cancelled.
 */
package com.vellevio.workplace.core.initialization

import android.accounts.AuthenticatorException
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.account.exception.NoConfigurationException
import com.vellevio.android.httplibrary.exception.ConnectFailedException
import com.vellevio.android.httplibrary.exception.HttpResponseException
import com.vellevio.android.httplibrary.exception.NotificationException
import com.vellevio.android.httplibrary.exception.XCBStatusException
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.browsing.BrowsingActivity
import com.vellevio.workplace.core.browsing.filestatus.FileStatusHelper
import com.vellevio.workplace.core.browsing.path.Path
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationHelper
import com.vellevio.workplace.core.configuration.managed.ManagedConfigurationFragmentActivity
import com.vellevio.workplace.core.initialization.dialog.InitializationErrorDialogFragment
import com.vellevio.workplace.core.notify.NotifyLockScreenActivity
import com.vellevio.workplace.core.settings.reset.ResetHelper
import androidx.core.os.bundleOf
import java.io.IOException

class InitActivity : ManagedConfigurationFragmentActivity(), LoaderManager.LoaderCallbacks<InitializationResult> {

    private val tag: String = GenericUtils.getClassSimpleName(InitActivity::class.java)

    /**
     * Assigned by setUpErrorHandler in onCreate, which runs before the loader is started, so
     * handleLoadError can use it.
     */
    private lateinit var errorHandler: Handler

    private fun showInitError(message: String) {
        errorHandler.sendMessage(errorHandler.obtainMessage(0, message))
    }

    private fun setUpErrorHandler() {
        // isCancelable false keeps the user from dismissing the dialog with back or an outside
        // touch.
        errorHandler = Handler(Handler.Callback { msg ->
            val errorText = msg.obj as String
            val errorDialogFragment = InitializationErrorDialogFragment.newInstance(errorText)
            errorDialogFragment.isCancelable = false
            errorDialogFragment.show(supportFragmentManager, "iniError")
            true
        })
    }

    private fun openBrowsing() {
        FileStatusHelper.cleanupFileStatuses(this)
        val intent = Intent(this, BrowsingActivity::class.java)
        // NEW_TASK combined with CLEAR_TASK clears the existing task, so BrowsingActivity becomes
        // its root. This activity then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Only the openPath action forwards a path, plus a preview file name when one is present.
        if (ACTION_OPEN_PATH == getIntent().action) {
            val path = getIntent().getParcelableExtra<Path>(EXTRA_PATH)
            intent.putExtra(BrowsingActivity.KEY_BROWSE_FROM_PATH, path)

            // extra with file to preview
            val fileName = getIntent().getStringExtra(EXTRA_FILE)
            if (fileName != null) {
                intent.putExtra(BrowsingActivity.KEY_PREVIEW_FILE, fileName)
            }
        }
        startActivity(intent)
        finish()
    }

    override fun applyManagedConfiguration() {
        // intentionally empty
    }

    /**
     * Only the login request code is handled. RESULT_OK reruns initialization. Any other result
     * finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_LOGIN_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> supportLoaderManager.initLoader(
                        194286, bundleOf("extraLogout" to intent.getBooleanExtra("extraLogout", false)), this
                    )
                    Activity.RESULT_CANCELED -> finish()
                    else -> finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.progress_info_activity)
        val infoText = findViewById<TextView>(R.id.infoText)!!
        infoText.setText(R.string.ini_initialize_app)
        setUpErrorHandler()
        // Id 194286 is shared with onLoadFinished, onActivityResult and result code 5.
        supportLoaderManager.initLoader(
            194286,
            bundleOf("extraLogout" to intent.getBooleanExtra("extraLogout", false)),
            this
        )
        // Removed so that later reads of the flag, such as in onActivityResult, do not repeat the
        // logout.
        intent.removeExtra("extraLogout")
    }

    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<InitializationResult> {
        return InitLoader(this, args)
    }

    override fun onLoadFinished(loader: Loader<InitializationResult>, result: InitializationResult?) {
        // Without this, a later initLoader with the same id would reuse this loader and redeliver
        // the same result instead of running a fresh load.
        supportLoaderManager.destroyLoader(194286)

        if (result == null) {
            return
        }
        // Code 5 restarts with null args, so the logout flag is not passed. Codes not listed here
        // do nothing.
        when (result.resultCode) {
            -1 -> handleLoadError(result)
            0 -> openBrowsing()
            1 -> {
                val accountHelper = AccountHelper(this)
                val intent = accountHelper.getIntent(result.bundle)
                // The logout message is forwarded to the login screen once, then cleared so it is
                // not shown again.
                intent.putExtra("extraLogoutMessage", this.intent.getStringExtra("extraLogoutMessage"))
                this.intent.removeExtra("extraLogoutMessage")
                startActivityForResult(intent, REQUEST_LOGIN_CODE)
            }
            5 -> supportLoaderManager.initLoader(194286, null, this)
            // The preference defaults to true. Only an explicit false leads to the check of the
            // restricted configuration, whose !! throws if it is null.
            2 -> if (!getSharedPreferences("fileAccessEnabledPreference", 0).getBoolean("enabled", true)) {
                val configHelper = WorkplaceConfigurationHelper(this)
                // With any restricted value present, login proceeds as usual. Otherwise the
                // blocking screen replaces this activity.
                if (configHelper.restrictedConfiguration!!.hasAnyValue()) {
                    startActivityForResult(
                        result.bundle.getParcelable<Intent>(EXTRA_INIT_LOGIN_BUNDLE), REQUEST_LOGIN_CODE
                    )
                } else {
                    startActivity(NoFileAccessBlockingScreenActivity.createIntent(this))
                    finish()
                }
            } else {
                startActivityForResult(
                    result.bundle.getParcelable<Intent>(EXTRA_INIT_LOGIN_BUNDLE), REQUEST_LOGIN_CODE
                )
            }
        }
    }

    /**
     * A null exception shows nothing. Checks run in order and the first match returns. An
     * AuthenticatorException or IOException whose message lacks "UnknownHostException" falls
     * through to the later checks, and ends at the unknown-error text if no other check matches.
     * In the NotificationException branch, bit 1 wins over bit 2, and the lock screen gets
     * targetId.
     */
    private fun handleLoadError(result: InitializationResult) {
        val exception = result.exception
        if (exception != null) {
            exception.printStackTrace()
            if (exception is AuthenticatorException) {
                if (exception.message?.contains("UnknownHostException") == true) {
                    val errorText = getString(R.string.error_connection_failed)
                    showInitError(errorText)
                    return
                }
            }

            if (exception is NotificationException) {
                val sourceId = exception.sourceId
                if ((sourceId and 1L) == 1L) {
                    ResetHelper.reset(this, sourceId, true)
                } else if ((sourceId and 2L) == 2L) {
                    val intent = NotifyLockScreenActivity.createIntent(this, exception.targetId)
                    startActivity(intent)
                }
                finish()
                return
            }
            if (exception is ConnectFailedException) {
                val errorText = getString(R.string.error_connection_failed)
                showInitError(errorText)
                return
            }
            if (exception is IOException) {
                if (exception.message?.contains("UnknownHostException") == true) {
                    val errorText = getString(R.string.error_connection_failed)
                    showInitError(errorText)
                    return
                }
            }
            if (exception is XCBStatusException || exception is HttpResponseException) {
                val errorText = getString(R.string.ini_server_error)
                showInitError(errorText)
                return
            }
            if (exception is NoConfigurationException) {
                restartWithoutMessage()
                return
            }
            val errorText = getString(R.string.error_unknown)
            showInitError(errorText)
        }
    }

    override fun onLoaderReset(loader: Loader<InitializationResult>) {
        // nothing to do
    }

    companion object {

        const val ACTION_OPEN_PATH = "openPath"
        const val EXTRA_PATH = "path"
        const val EXTRA_FILE = "file"
        const val EXTRA_INIT_LOGIN_BUNDLE = "initLoginBundle"
        /**
         * Matched in onActivityResult for both login starts in onLoadFinished.
         */
        const val REQUEST_LOGIN_CODE = 42

        fun createIntent(context: Context): Intent {
            return createIntent(context, false)
        }

        fun createIntent(context: Context, logout: Boolean): Intent {
            return createIntent(context, logout, null)
        }

        /**
         * These extra names are the ones onCreate and onLoadFinished read. A null logoutMessage is
         * stored as a null string extra.
         */
        fun createIntent(context: Context, logout: Boolean, logoutMessage: String?): Intent {
            val intent = Intent(context, InitActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("extraLogout", logout)
            intent.putExtra("extraLogoutMessage", logoutMessage)
            return intent
        }
    }
}
