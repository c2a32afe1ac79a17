/*
 * Account authenticator for the app's account type. addAccount creates an account only when the
 * options carry the start-from-app key; otherwise it broadcasts to this package and returns an
 * error bundle. getAuthToken delegates to fetchAuthToken, which fetches the configuration from the
 * stored server with the account name and password, applies the configuration JSON to
 * CCSAccountManager, and returns the account name and type and the token. Any failure goes through
 * buildErrorBundle, which returns either an intent to LoginActivity or an error code with a
 * message. Credential, property and feature operations return null.
 */
package com.vellevio.account.authenticate;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vellevio.account.R;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.login.LoginActivity;
import com.vellevio.android.httplibrary.exception.CortadoException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationRequester;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationTokenWrapper;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.generic.VersionUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;

/**
 * Account authenticator that reloads the app configuration when an auth token is requested for an existing account.
 */
public class CortadoAccountAuthenticator extends AbstractAccountAuthenticator implements AccountConstants {
    /**
     * Log tag used for every Logz call in buildErrorBundle.
     */
    private static final String TAG = GenericUtils.getClassSimpleName(CortadoAccountAuthenticator.class);

    /**
     * Application context, used for string resources, the broadcast and AccountManager.
     */
    private Context             appContext;

    /**
     * Values written under the "errorCode" key of a result bundle.
     */
    private static final int   ERROR_APP_START_REQUIRED       = 1;
    private static final int   ERROR_ADD_ACCOUNT_FAILED       = 2;
    private static final int   ERROR_GENERAL                  = 3;

    public CortadoAccountAuthenticator(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Bundle bundle = new Bundle();
        // Accounts may only be added from within the app
        if (!options.containsKey(AccountConstants.startFromAppKey)) {
            bundle.putInt("errorCode", CortadoAccountAuthenticator.ERROR_APP_START_REQUIRED);
            bundle.putString("errorMessage", appContext.getString(R.string.auth_account_from_tpm));

            // setPackage limits the broadcast to this app, so AccountFromTPMBroadcastReceiver
            // shows the hint while the caller gets the error bundle.
            Intent intent = new Intent(AccountFromTPMBroadcastReceiver.ACTION_ACCOUNT_FROM_TPM).setPackage(appContext
                    .getPackageName());
            appContext.sendBroadcast(intent);
        
            return bundle;
        } 

        // Add the user explicitly !
        AccountManager am = AccountManager.get(appContext);
        // The account name comes from the username key. The account gets no password, and the
        // whole options bundle becomes its user data.
        Account account = new Account(options.getString(AccountConstants.usernameKey), accountType);
        // Per AccountManager this is false when the account cannot be added, for example when it
        // already exists; the result then carries ERROR_ADD_ACCOUNT_FAILED instead of the account
        // name and type.
        boolean added = am.addAccountExplicitly(account, null, options);
        if (added) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        } else {
            bundle.putInt("errorCode", CortadoAccountAuthenticator.ERROR_ADD_ACCOUNT_FAILED);
            bundle.putString("errorMessage", appContext.getString(R.string.error_add_account_failed));
        }

        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, final String authTokenType,
            Bundle options) {
        // The options bundle is not passed on; only the account and token type are used.
        return fetchAuthToken(appContext, response, account, authTokenType);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // We shouldn't do anything with the credentials
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Not necessary -> we don't have properties
        return null;

    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same fixed label is returned for every token type.
        return "AuthTokenLabel";
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Returns null for every feature query.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // We don't modify any passwords
        return null;
    }

    /**
     * The server comes from the serverKey user data of the first account of the type, not from the
     * given account, while the name and password come from the given account. The configuration is
     * applied before the result is filled, so if applying it throws, the result is the error
     * bundle and carries no token.
     */
    public static Bundle fetchAuthToken(Context authenticatorContext, AccountAuthenticatorResponse response,
            Account account, String authTokenType) {
        AccountHelper accountHelper = new AccountHelper(authenticatorContext);
        AccountManager accountManager = accountHelper.getAccountManager();
        ConfigurationRequester requester = new ConfigurationRequester(authenticatorContext);
        Bundle result = new Bundle();
        try {
            String server = accountHelper.getUserData(AccountConstants.serverKey);
            ConfigurationTokenWrapper wrapper;
            try {
                wrapper = requester.fetchConfiguration(server, account.name, accountManager.getPassword(account));
            } catch (HttpResponseException e) {
                // Authentication failures should be transformed in an LogonFailedException
                if (e.getStatusCode() == 403) {
                    throw new LogonFailedException();
                } else {
                    throw e;
                }
            }
            CCSAccountManager.getInstance().applyConfigurationJson(authenticatorContext, wrapper.getConfigurationJson());
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, wrapper.getAuthToken());
            // The token is cached in AccountManager only when VersionUtils.isAboveApi25() is true;
            // otherwise it is only returned in the bundle.
            if (VersionUtils.isAboveApi25()) {
                accountManager.setAuthToken(account, authTokenType, wrapper.getAuthToken());
            }
        } catch (Exception e) {
            // Every exception, including the rethrown HTTP errors, is turned into a result bundle,
            // so this method does not throw.
            result = buildErrorBundle(authenticatorContext, e, response, accountHelper);
        }
        return result;
    }

    /**
     * A failed logon yields KEY_INTENT to LoginActivity, prefilled from the stored user data.
     * CortadoException and IOException yield ERROR_GENERAL with the message; any other exception
     * yields ERROR_GENERAL with the exception's text.
     */
    public static Bundle buildErrorBundle(Context authenticatorContext, Exception e,
            AccountAuthenticatorResponse response, AccountHelper accountHelper) {
        Bundle bundle = new Bundle();
        if (e instanceof LogonFailedException) {
            Logz.logDebugWithThrowableTo(TAG, e.getMessage(), e, true, true);
            Intent intent = new Intent(authenticatorContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The caller's response is passed to LoginActivity together with the login data.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle loginBundle = new Bundle();
            // The start flag is stored as the string from GenericUtils.booleanToFlag, not as a
            // boolean. The remaining values are copied from the first account's user data and may
            // be null.
            loginBundle.putString(AccountConstants.startFromAppKey, GenericUtils.booleanToFlag(true));
            loginBundle.putString(AccountConstants.configurationTypeKey,
                    accountHelper.getUserData(AccountConstants.configurationTypeKey));
            loginBundle.putString(AccountConstants.originalServerKey,
                    accountHelper.getUserData(AccountConstants.originalServerKey));
            loginBundle.putString(AccountConstants.serverKey,
                    accountHelper.getUserData(AccountConstants.serverKey));
            loginBundle.putString(AccountConstants.usernameKey,
                    accountHelper.getUserData(AccountConstants.usernameKey));
            loginBundle.putString(AccountConstants.clientCertificateKey,
                    accountHelper.getUserData(AccountConstants.clientCertificateKey));
            // LoginActivity receives all prefill values under the single extra "loginBundle".
            intent.putExtra("loginBundle", loginBundle);
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        } else if (e instanceof CortadoException || e instanceof IOException) {
            Logz.logDebugWithThrowableTo(TAG, e.getMessage(), e, true, true);
            bundle.putInt("errorCode", CortadoAccountAuthenticator.ERROR_GENERAL);
            String errorMsg = e.getMessage();
            if (e instanceof NotificationException) {
                NotificationException ne = (NotificationException) e;
                // The source and target ids are appended with commas: message "m", source "a" and
                // target "b" give "m,a,b".
                errorMsg = errorMsg.concat("," + ne.getSourceId() + "," + ne.getTargetId());
            }

            bundle.putString("errorMessage", errorMsg);
        } else {
            Logz.logDebugWithThrowableTo(TAG, e.getMessage(), e, true, true);
            bundle.putInt("errorCode", CortadoAccountAuthenticator.ERROR_GENERAL);
            // toString is used here, so the message also carries the exception's class name.
            bundle.putString("errorMessage", e.toString());
        }

        return bundle;
    }

}
