/*
 * Wraps the platform AccountManager for the single account type and token type taken from
 * AccountConstants. Lookups, user-data reads and writes, and removal all act on the first account
 * of that type that getAccount finds; with no account, reads return null and writes do nothing.
 * Certificate checks decode Base64 strings, either stored as user data or taken from a
 * configuration bundle, and pass them to CertificateChecker.configureSsl. The URL helpers
 * normalize server addresses so that matchesAccount can compare them.
 */
package com.vellevio.account.authenticate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.certificate.CertificateChecker;
import com.vellevio.tpm.Base64;

import java.io.IOException;

public class AccountHelper implements AccountConstants {

    private AccountManager accountManager;
    private String         accountType;
    private String         authTokenType2;

    public AccountHelper(Context context) {
        accountManager = AccountManager.get(context);
        accountType = AccountConstants.accountType;
        authTokenType2 = AccountConstants.authTokenType;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public String getAccountType() {
        return accountType;
    }

    /**
     * If several accounts of this type exist, only the first one in the returned array is used;
     * with none, or without a manager, the result is null.
     */
    public Account getAccount() {
        if (accountManager == null) {
            return null;
        }
        Account[] accounts = this.accountManager.getAccountsByType(this.accountType);
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    public String getAuthTokenType() {
        return this.authTokenType2;
    }

    /**
     * Looks up the cached token of this helper's token type with peekAuthToken and invalidates
     * that value for the account type.
     */
    public void invalidateAuthToken(Account account) {
        String authToken = this.accountManager.peekAuthToken(account, this.authTokenType2);
        this.accountManager.invalidateAuthToken(this.accountType, authToken);
    }

    public boolean hasAccount() {
        return getAccount() != null;
    }

    public Intent getIntent(Bundle bundle) {
        return (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
    }

    /**
     * Returns null both when there is no account and when the key has no value.
     */
    public String getUserData(String key) {
        Account account = getAccount();
        String userData = null;
        if (account != null) {
            userData = this.accountManager.getUserData(account, key);
        }
        return userData;
    }

    /**
     * Without an account the value is dropped with no error.
     */
    public void setUserData(String key, String value) {
        Account account = getAccount();
        if (account != null) {
            this.accountManager.setUserData(account, key, value);
        }

    }

    public boolean removeCurrentAccount() {
        return removeAccount(getAccount());
    }

    /**
     * Checks the certificate and client certificate stored as user data on the current account.
     */
    public boolean hasValidCertificates(String certificatePassword) {
        return verifyCertificates(getUserData(AccountConstants.certificateKey),
                getUserData(AccountConstants.clientCertificateKey), certificatePassword);
    }

    /**
     * Same check as hasValidCertificates, but reads the certificates from a configuration bundle
     * before anything is stored.
     */
    public boolean validateCertificates(Bundle configuration, String certificatePassword) {
        return verifyCertificates(configuration.getString(AccountConstants.certificateKey),
                configuration.getString(AccountConstants.clientCertificateKey), certificatePassword);
    }

    /**
     * A null certificate string stays a null byte array. The result is false only when a client
     * certificate has no password, either given or stored, or when configureSsl throws
     * IOException; otherwise configureSsl has run with the decoded bytes and the result is true.
     */
    private boolean verifyCertificates(String cert, String clientCert, String certPassword) {
        byte[] certContent = null;
        byte[] clientCertContent = null;
        if (cert != null) {
            certContent = Base64.decodeBytes(cert.getBytes());
        }
        if (clientCert != null) {
            clientCertContent = Base64.decodeBytes(clientCert.getBytes());
        }

        // A client certificate needs a password, fall back to the stored one
        if (clientCertContent != null && certPassword == null) {
            certPassword = this.getUserData(AccountConstants.userDataCertificatePasswordKey);
            if (certPassword == null) {
                return false;
            }
        }
        try {
            CertificateChecker.configureSsl(certContent, clientCertContent, certPassword);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ensure the given string is HTTPS
     * 
     * @param input The base string, to ensure https
     * @return The given string with https
     */
    public String ensureHttps(String input) {
        if (!input.toLowerCase().startsWith("https:" + "//")) {
            // Ensure HTTPS required
            input = "https:" + "//" + input.replaceFirst("(?i)^http:" + "//", "");
        }
        return input;
    }

    /**
     * 
     * @param input protocol and trailing slash will be removed if any
     * @return url without protocol and trailing slash
     * Example: input is https://www.example.com/
     *          result may be "www.example.com")
     */
    public String normalizeServerUrl(String input) {
        if (input.toLowerCase().indexOf("://") != -1)
            input = input.substring(input.indexOf("://") + 3);
        if (input.toLowerCase().endsWith("/"))
            input = input.substring(0, input.length() - 1);
        return input;
    }

    /**
     * Checks if server name and username are matching the given server name and username
     * 
     * @param server The server name
     * @param username The username
     * @return Returns false if both stored values are empty, otherwise true if every given non-empty value matches
     *         the stored one
     */
    public boolean matchesAccount(String server, String username) {
        // The original server is preferred; the current server key is only read when no original
        // server is stored.
        String storedServer = getUserData(AccountConstants.originalServerKey);
        if (storedServer == null) {
            storedServer = getUserData(AccountConstants.serverKey);
        }
        String storedUsername = getUserData(AccountConstants.usernameKey);
        // An account with neither a stored server nor a stored username never matches.
        if ((TextUtils.isEmpty(storedServer) && TextUtils.isEmpty(storedUsername)))
            return false;

        boolean serverMatches = true;
        if (!TextUtils.isEmpty(server)) {
            serverMatches = storedServer != null
                    && normalizeServerUrl(storedServer).equals(normalizeServerUrl(server));
        }
        boolean usernameMatches = true;
        if (!TextUtils.isEmpty(username)) {
            usernameMatches = username.equals(storedUsername);
        }

        return serverMatches && usernameMatches;
    }

    /**
     * The CCSAccountManager singleton is cleared before the removal is tried, so it is cleared
     * even when removeAccountExplicitly then returns false. Any exception yields false.
     */
    public boolean removeAccount(Account account) {
        try {
            CCSAccountManager.getInstance().clearAccount();
            return accountManager.removeAccountExplicitly(account);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Current configuration type
     * @return configuration/login type as String or null
     */
    public String getConfigurationType() {
        return getUserData(AccountConstants.configurationTypeKey);
    }

    /**
     * Copies the bundle and sets the flag that addAccount requires; the given bundle is left
     * unchanged.
     */
    public static Bundle withStartFromApp(Bundle bundle) {
        Bundle result = new Bundle(bundle);

        result.putBoolean(AccountConstants.startFromAppKey, true);

        return result;
    }
}
