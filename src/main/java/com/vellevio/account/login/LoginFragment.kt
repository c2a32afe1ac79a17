/*
 * Drives an account sign-in screen. It reads an account bundle from the host activity's intent,
 * fills in the server and username fields and locks them, and enables the login button only once
 * the required fields hold text. The button or the keyboard's done/enter action starts a
 * LoginLoader built from the fields, the bundle and a client-certificate password, while the view
 * animator shows its second child. A LoginFinishedEvent delivered on the main thread either stores
 * the credentials in the AccountManager and finishes the activity, or restores the form and shows
 * an error. Managed app restrictions received while the fragment is started can rewrite the server
 * and username or close the activity.
 */
package com.vellevio.account.login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ViewAnimator

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.vellevio.account.R
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.account.errorhandling.SimpleErrorDialogFragment
import com.vellevio.android.utilslibrary.generic.CortadoUtils
import com.vellevio.tpm.Base64

import java.io.ByteArrayInputStream
import java.security.KeyStore

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the callbacks for its own loaders and as the single text watcher for all four input
 * fields.
 */
class LoginFragment : Fragment(), LoaderManager.LoaderCallbacks<Intent>, TextWatcher {

    //helper class for fetching login data
    private lateinit var accountHelper: AccountHelper
    /**
     * Set in setupClientCertificateField; together with the next flag it decides whether the
     * certificate password must be typed, checked and saved.
     */
    private var hasClientCertificate: Boolean = false
    private var hasSavedCertificatePassword: Boolean = false
    /**
     * Assigned only when loadSavedCertificatePassword returns true, so it may be read only while
     * hasSavedCertificatePassword is true; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var savedClientCertificatePassword: String

    /**
     * Assigned in onActivityCreated from the intent extra. It is changed in place by the
     * restriction receiver and by onCreateLoader, then handed to LoginLoader.
     */
    private lateinit var accountBundle: Bundle

    /**
     * Each getter looks the view up again through requireView, so these work only while the
     * fragment's view exists.
     */
    private val server: EditText get() = requireView().findViewById(R.id.server)!!
    private val username: EditText get() = requireView().findViewById(R.id.username)!!
    private val password: EditText get() = requireView().findViewById(R.id.password)!!
    private val clientCertPassword: EditText get() = requireView().findViewById(R.id.clientCertPassword)!!
    private val clientCertPasswordWrapper: View get() = requireView().findViewById(R.id.clientCertPasswordWrapper)!!
    private val loginButton: View get() = requireView().findViewById(R.id.loginButton)!!
    private val loginViewSwitcher: ViewAnimator get() = requireView().findViewById(R.id.loginViewSwitcher)!!

    /**
     * Registered in onStart and unregistered in onStop, so restriction changes are seen only while
     * the fragment is started.
     */
    private val restrictionReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val restrictionsManager =
                context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?

            if (restrictionsManager != null) {
                val appRestrictionBundle = restrictionsManager.applicationRestrictions

                val restrictionServer = appRestrictionBundle.getString("Endpoint", null)
                val restrictionUsername = appRestrictionBundle.getString("LogonName", null)

                // The activity closes with RESULT_OK and no data only when both values are blank
                // and the "enabled" preference is false, which it is not by default. Otherwise the
                // values replace the bundle's, nulls included.
                if (restrictionServer.isNullOrBlank() && restrictionUsername.isNullOrBlank() &&
                    !context.getSharedPreferences("fileAccessEnabledPreference", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
                    activity?.setResult(Activity.RESULT_OK, null)
                    activity?.finish()
                } else {
                    // A null server stored here reads back as "" through getString with a default,
                    // so fillServerField falls back to "bundleServer".
                    accountBundle.putString("keyAccountOriginalServer", restrictionServer)
                    accountBundle.putString("bundleUsername", restrictionUsername)
                    accountBundle.putString("keyConfigurationType", "restriction")

                    fillServerField()
                    fillUsernameField()
                    // This only locks fields. Once locked, a field stays locked even if a later
                    // restriction clears its value.
                    fillServerAndUsernameHints()
                }
            }
        }
    }

    private fun cancelLoginNotification() {
        val notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(648546454)
    }

    private fun disableLoginButton() {
        loginButton.alpha = 0.4f
        loginButton.isEnabled = false
    }

    private fun enableLoginButton() {
        loginButton.alpha = 1f
        loginButton.isEnabled = true
    }

    private fun hasClientCertificateBundle(): Boolean {
        return !TextUtils.isEmpty(accountBundle.getString("bundleClientCertificate"))
    }

    private fun loadSavedCertificatePassword(): Boolean {
        val certificatePassword = accountHelper.getUserData("keyUserDataCertificatePassword")
        if (certificatePassword != null) {
            savedClientCertificatePassword = certificatePassword
            return true
        }
        return false
    }

    private fun isClientCertificateValid(): Boolean {
        val clientCertificate = accountBundle.getString("bundleClientCertificate")!!
        val certificateBytes = Base64.decodeBytes(
            clientCertificate.toByteArray()
        )
        try {
            val keyStore = KeyStore.getInstance("pkcs12")
            val certStream = ByteArrayInputStream(certificateBytes)
            val password: CharArray = clientCertPassword.text.toString().toCharArray()
            keyStore.load(certStream, password)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun startLogin() {
        // The certificate password is checked locally only when it must be typed; a saved password
        // goes to the loader unchecked.
        if (hasClientCertificate && !hasSavedCertificatePassword && !isClientCertificateValid()) {
            showErrorDialog(getString(R.string.error_invalid_credentials))
        } else {
            password.isEnabled = false
            // Child 1 is the in-progress view. onLoginFinishedEvent returns to child 0 on failure.
            loginViewSwitcher.displayedChild = 1
            val loadManager = activity!!.supportLoaderManager
            // restartLoader drops any earlier loader with this id so the fields are read afresh in
            // onCreateLoader, and forceLoad starts the work at once.
            loadManager.restartLoader(
                1714618,
                null,
                this
            ).forceLoad()
        }
    }

    /**
     * The order matters. Watchers are attached before the fields are filled.
     * setupClientCertificateField must set the password wrapper's visibility before
     * setupLoginButtonListeners reads it. setupLoginButtonListeners runs last and disables the
     * button, so it stays disabled until the next text change re-evaluates it.
     */
    private fun setupViews() {
        cancelLoginNotification()
        addTextWatchers()
        fillServerField()
        fillUsernameField()
        fillServerAndUsernameHints()
        setupClientCertificateField()
        setupLoginButtonListeners()
    }

    private fun setupClientCertificateField() {
        hasClientCertificate = hasClientCertificateBundle()
        hasSavedCertificatePassword = loadSavedCertificatePassword()
        if (hasClientCertificate && !hasSavedCertificatePassword) {
            clientCertPasswordWrapper.visibility = View.VISIBLE
        }
    }

    private fun fillServerAndUsernameHints() {
        val configurationType = accountBundle.getString("keyConfigurationType")

        if (configurationType != "manual") {
            val server = accountBundle.getString("keyAccountOriginalServer", "")
            if (!server.isNullOrBlank()) {
                val serverField: EditText = this.server
                makeFieldReadOnly(serverField)
            }
            val username = accountBundle.getString("bundleUsername", "")
            if (!username.isNullOrBlank()) {
                val usernameField: EditText = this.username
                makeFieldReadOnly(usernameField)
            }
        }
    }

    private fun setupLoginButtonListeners() {
        disableLoginButton()
        loginButton.setOnClickListener {
            startLogin()
        }

        // The password field's editor action is consumed only when the certificate password field
        // is hidden. Both fields start a login on done or enter.
        val editorVisible = clientCertPassword.visibility != View.VISIBLE
        setEditorActionListener(password, editorVisible)

        setEditorActionListener(clientCertPassword, true)
    }

    // Prefer the original server, fall back to the stored server.
    private fun fillServerField() {
        var serverUrl = accountBundle.getString("keyAccountOriginalServer", "")
        if (serverUrl.isNullOrEmpty()) {
            serverUrl = accountBundle.getString("bundleServer", "")
        }

        // The displayed URL is the helper's normalized form; onCreateLoader compares against this
        // same form to detect edits.
        server.setText(accountHelper.normalizeServerUrl(serverUrl))
    }

    private fun addTextWatchers() {
        server.addTextChangedListener(this)
        username.addTextChangedListener(this)
        password.addTextChangedListener(this)
        clientCertPassword.addTextChangedListener(this)
    }

    private fun fillUsernameField() {
        username.setText(accountBundle.getString("bundleUsername", ""))
    }

    private fun showErrorDialog(errorMessage: String) {
        if (errorMessage.isNotEmpty()) {
            val errorFragment = SimpleErrorDialogFragment.newInstance(
                getString(R.string.error_login_title),
                errorMessage
            )
            errorFragment.show(activity!!.supportFragmentManager, "errorDialog")
        }
    }

    private fun restoreViewState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            loginViewSwitcher.displayedChild = savedInstanceState.getInt(STATE_SWITCHER, 0)
        }
    }

    override fun afterTextChanged(p0: Editable?) {
        // Example: a certificate exists with no saved password, and server, username and password
        // are filled but the certificate password is blank; the last term is false, so the button
        // stays disabled.
        val loginEnabled =
            server.text.toString().isNotBlank() &&
                    username.text.toString().isNotBlank() &&
                    password.text.toString().isNotBlank() &&
                    (!(hasClientCertificate && !hasSavedCertificatePassword) || clientCertPassword.text.toString().isNotBlank())

        if (loginEnabled) enableLoginButton() else disableLoginButton()
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Called with black in onStart and white in onStop. This overrides the gray set on read-only
     * fields, which is why onStart reapplies the hints afterwards.
     */
    fun setTextColorAll(@ColorInt color: Int) {
        server.setTextColor(color)
        username.setTextColor(color)
        password.setTextColor(color)
        clientCertPassword.setTextColor(color)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Intent> {
        // Any id other than the login id yields a loader that resolves the data-protection link;
        // onLoadFinished opens its result.
        return if (id != 1714618) {
            ResolveRedirectLoader(activity!!.applicationContext, getString(R.string.link_data_protection))
        } else {
            val normalizedUri = accountHelper.normalizeServerUrl(accountBundle.getString("keyAccountOriginalServer", ""))
            // The typed server becomes the new original only when it differs from the normalized
            // stored one. The server sent to the login is always passed through ensureHttps.
            if (normalizedUri != server.text.toString()) {
                accountBundle.putString(
                    "keyAccountOriginalServer",
                    server.text.toString()
                )
            }
            accountBundle.putString("bundleServer", accountHelper.ensureHttps(server.text.toString()))
            accountBundle.putString(
                "bundleUsername",
                username.text.toString()
            )
            // A saved certificate password takes precedence over whatever is in the hidden
            // certificate field.
            val certPassword = if (hasSavedCertificatePassword)
                savedClientCertificatePassword
            else
                clientCertPassword.text.toString()

            LoginLoader(
                activity!!.applicationContext,
                password.text.toString(),
                accountBundle,
                certPassword
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginFinishedEvent(event: LoginFinishedEvent) {
        val result = event.intent
        // Removing the event from EventBus's sticky store keeps it from being delivered again on a
        // later registration.
        EventBus.getDefault().removeStickyEvent(event)

        // A missing error extra means success. Any error text, even an empty one, counts as
        // failure, and showErrorDialog then shows nothing for empty text.
        if (result.getStringExtra(LoginLoader.KEY_ERROR) == null) {
            onLoginSucceeded(result)
        } else {
            password.isEnabled = true //allow for retry
            loginViewSwitcher.displayedChild = 0
            showErrorDialog(result.getStringExtra(LoginLoader.KEY_ERROR)!!)
        }
    }

    override fun onLoadFinished(p0: Loader<Intent>, result: Intent?) {
        // Login results are not handled here; they arrive through onLoginFinishedEvent.
        if (p0 is ResolveRedirectLoader) {
            activity!!.supportLoaderManager.destroyLoader(1114618)
            CortadoUtils.openUrl(activity, result!!.getStringExtra("extraURL"))
        }
    }

    override fun onLoaderReset(p0: Loader<Intent>) {}

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        activity!!.unregisterReceiver(restrictionReceiver)
        // The event subscription and receiver are tied to the started state, mirroring onStart.
        setTextColorAll(ContextCompat.getColor(activity!!, android.R.color.white))
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        val restrictionFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        activity!!.registerReceiver(restrictionReceiver, restrictionFilter)
        setTextColorAll(ContextCompat.getColor(activity!!, android.R.color.black))
        // Re-running the hints after setting black restores the gray text on locked fields.
        fillServerAndUsernameHints()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The activity must supply the LOGIN_BUNDLE extra; without it the !! throws before any
        // view is set up.
        accountBundle = activity!!.intent.getBundleExtra(LOGIN_BUNDLE)!!
        accountHelper = AccountHelper(activity)

        setupViews()
        restoreViewState(savedInstanceState)

        val logoutMessage = activity!!.intent.getStringExtra(EXTRA_LOGOUT_MESSAGE)
        // The extra is removed before the dialog is shown, so a recreated activity does not show
        // the logout message again.
        activity!!.intent.removeExtra(EXTRA_LOGOUT_MESSAGE)
        if (!logoutMessage.isNullOrBlank()) {
            showErrorDialog(logoutMessage)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the displayed child lets a recreated fragment keep showing the progress view of a
        // login still running.
        outState.putInt(STATE_SWITCHER, loginViewSwitcher.displayedChild)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_login_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setEditorActionListener(editText: EditText, consume: Boolean) {
        // The returned value is the fixed consume flag, whether or not this action started a
        // login.
        editText.setOnEditorActionListener { _, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
                startLogin()
            }
            consume
        }
    }

    private fun makeFieldReadOnly(editText: EditText) {
        // Removing focus and disabling the field makes it non-editable; the gray color marks it as
        // supplied by configuration.
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.isEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.color_medium_gray))
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            editText.setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.color_medium_gray))
        }
    }

    private fun onLoginSucceeded(result: Intent) {
        // The result must carry an account name and type; the !! throws otherwise.
        val account = Account(
            result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)!!,
            result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)!!
        )
        val accountManager: AccountManager = accountHelper.accountManager
        accountManager.setPassword(account, result.getStringExtra("keyPassword"))
        accountManager.setAuthToken(
            account,
            accountHelper.getAuthTokenType(),
            result.getStringExtra(AccountManager.KEY_AUTHTOKEN)
        )

        // The certificate password is stored only when it was typed in this session, so later
        // logins can reuse it through loadSavedCertificatePassword.
        if (hasClientCertificate && !hasSavedCertificatePassword) {
            accountHelper.setUserData("keyUserDataCertificatePassword", clientCertPassword.text.toString())
        }

        // The login result intent is passed back to the caller unchanged.
        activity!!.setResult(Activity.RESULT_OK, result)
        activity!!.finish()
    }

    /**
     * Keys for the launching intent's extras and for the saved instance state.
     */
    companion object {
        const val LOGIN_BUNDLE = "loginBundle"
        const val EXTRA_LOGOUT_MESSAGE = "extraLogoutMessage"
        const val STATE_SWITCHER = "stateSwitcher"
    }

}
