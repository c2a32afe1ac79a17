/*
 * Manages one process-wide cached account. It builds that account from the device account, loads
 * the stored configuration JSON and peeks the stored auth token into credentials. Configuration is
 * fetched either with the stored password or with token credentials. applyConfiguration then
 * persists the JSON, records the password-storage rights and posts a ConfigurationUpdateEvent. As
 * the HTTP library's callback, it stores tokens from X-Token headers, refetches configuration when
 * X-Notify has the 8 flag, and refetches with the password after a logon failure. Several methods
 * read the static account without a null check, so getCcsAccount must have produced one first.
 */
package com.vellevio.account.ccs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.ccs.configuration.Configuration;
import com.vellevio.android.httplibrary.credentials.TokenCredentials;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationRequester;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationTokenWrapper;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationUpdateEvent;
import com.vellevio.android.httplibrary.request.hello.HelloRequester;
import com.vellevio.android.utilslibrary.generic.EnvironmentInfo;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

public class CCSAccountManager implements ConfigurationTokenCallback, ServerParams {

    /**
     * applyConfiguration stores "1" or "0" under these user-data keys for the rights read from the
     * configuration.
     */
    public final static String PASSWORD_STORAGE_ALLOWED_KEY = "keyCCSLocalPasswordStorageAllowed";
    public final static String PASSWORD_STORAGE_ENABLED_KEY = "keyCCSLocalPasswordStorageEnabled";

    private final String tag = GenericUtils.getClassSimpleName(CCSAccountManager.class);

    /**
     * Account user-data keys. The boolean flags are stored as the strings in enabledValue and
     * disabledValue, and only "1" reads as on.
     */
    private final String configurationKey = "keyCCSConfigurationString";
    private final String userPasswordKey = "keyCCSUserPassword";
    private final String keepUserPasswordKey = "keyCCSKeepUserPassword";
    private final String legacySessionHandlingKey = "keyCCSLegacySessionHandling";
    private final String disabledValue = "0";
    private final String enabledValue = "1";

    /**
     * Both fields are static, so every instance, including any made with the public constructor,
     * shares the same cached account.
     */
    private static volatile CCSAccountManager instance;
    private static volatile CCSAccount account;

    /**
     * These flags are set only while retryAfterLogonFailure or onResponseChecked is refetching,
     * and they are reported through the ConfigurationTokenCallback getters.
     */
    private boolean tokenUpdating;
    private boolean notificationUpdating;

    /**
     * Creates the shared manager on the first call and returns that same object on later calls.
     */
    public static CCSAccountManager getInstance() {
        if (instance == null) {
            instance = new CCSAccountManager();
        }
        return instance;
    }

    public CCSAccountManager() {
    }

    /**
     * Sends the account name and the AccountManager-stored password to the server held in
     * bundleServer user data. The static account must already be set.
     */
    private ConfigurationTokenWrapper requestConfigurationWithPassword(Context context) throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
        AccountHelper accountHelper = new AccountHelper(context);
        ConfigurationRequester configurationRequester = new ConfigurationRequester(context);

        String server = accountHelper.getUserData("bundleServer");
        Account userAccount = account.getAccount();
        AccountManager accountManager = accountHelper.getAccountManager();

        return configurationRequester.fetchConfiguration(server, userAccount.name, accountManager.getPassword(userAccount));
    }

    /**
     * Replaces the cached configuration with one parsed from stored JSON. Missing or empty JSON
     * leaves the current configuration as it is, and an IOException while parsing is printed and
     * ignored.
     */
    private void loadConfigurationFromStorage(Context context) {
        try {
            if (account == null) {
                return;
            }

            AccountHelper helper = new AccountHelper(context);
            String json = helper.getUserData(configurationKey);
            if (!TextUtils.isEmpty(json)){
                Configuration configuration = Configuration.createConfigurationFromJSON(json);
                account.setConfiguration(configuration);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void applyConfigurationJson(Context context, String json) {
        applyConfiguration(context, json, true);
    }

    /**
     * The token reaches AccountManager only when keep-password is on, but credentials are
     * refreshed either way. With keep-password off, the credentials therefore keep whatever token
     * was already stored.
     */
    public synchronized void storeAuthToken(Context context, String authToken) {
        if (account == null) {
            return;
        }

        if (isKeepUserPasswordEnabled(context)) {
            AccountHelper accountHelper = new AccountHelper(context);
            AccountManager accountManager = accountHelper.getAccountManager();
            accountManager.setAuthToken(account.getAccount(), accountHelper.getAuthTokenType(), authToken);
        }

        refreshCredentials(context);
    }

    /**
     * Returns the cached account. On first use it builds the account from the device account and
     * fills configuration and credentials from storage. It returns null when no device account
     * exists, leaving the cache empty so the next call tries again.
     */
    public CCSAccount getCcsAccount(Context context) {
        if (account != null) {
            return account;
        }

        AccountHelper accountHelper = new AccountHelper(context);

        Account acc = accountHelper.getAccount();

        if (acc == null) {
            return null;
        }

        // The static field must be assigned before the two loads, because both return early while
        // account is null.
        account = new CCSAccount(acc);
        loadConfigurationFromStorage(context);
        refreshCredentials(context);

        return account;
    }

    public synchronized String getUserPassword(Context context) {
        AccountHelper accountHelper = new AccountHelper(context);
        return accountHelper.getUserData(userPasswordKey);
    }

    public boolean hasAccount(Context context) {
        CCSAccount ccsAccount = getCcsAccount(context);
        // An account without a stored configuration counts as absent. After logout clears the
        // JSON, this reports false even though the device account remains.
        return ccsAccount != null && ccsAccount.getConfiguration() != null;
    }

    public synchronized void clearAccount() {
        account = null;
    }

    /**
     * Runs once per account: a null marker triggers a logout and then writes "0", so later calls
     * find the marker and do nothing.
     */
    public void migrateLegacySessionHandling(Context context) {
        AccountHelper helper = new AccountHelper(context);
        String p = helper.getUserData(legacySessionHandlingKey);

        if (p == null) {
            logout(context);
            helper.setUserData(legacySessionHandlingKey, disabledValue);
        }
    }

    public ConfigurationTokenWrapper requestConfiguration(Context context)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
        ConfigurationRequester configRequester = new ConfigurationRequester(context);
        AccountHelper helper = new AccountHelper(context);
        String version = helper.getUserData("bundleServer");
        // Sends the cached token credentials instead of a password, to the server held in
        // bundleServer user data.
        return configRequester.fetchConfigurationWithCredentials(version, account.getCredentials());
    }

    /**
     * Peeks the token from AccountManager's cache for the device account. An empty token leaves
     * the existing credentials in place, so this method never clears them.
     */
    public void refreshCredentials(Context context) {
        if (account == null) {
            return;
        }

        AccountHelper helper = new AccountHelper(context);
        AccountManager accountManager = helper.getAccountManager();
        Account ccsAccount = helper.getAccount();
        if (ccsAccount != null) {
            String token = accountManager.peekAuthToken(ccsAccount, helper.getAuthTokenType());
            if (!TextUtils.isEmpty(token)) {
                account.setCredentials(new TokenCredentials(token, helper.getAuthTokenType()));
            }
        }
    }

    /**
     * Tries the stored password first, then token credentials, and throws LogonFailedException
     * when neither exists. This manager is passed to the requester as its callback.
     */
    public synchronized void logonWithHello(Context context)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
        AccountHelper helper = new AccountHelper(context);
        AccountManager accountManager = helper.getAccountManager();
        // Called only to populate the static account that is read below.
        getCcsAccount(context);

        String server = helper.getUserData("bundleServer");
        Account userAccount = account.getAccount();

        HelloRequester helloRequester = new HelloRequester(context, this);

        if (accountManager.getPassword(userAccount) != null) {
            helloRequester.fetchHello(server, userAccount.name, accountManager.getPassword(userAccount));
        } else if (account.getCredentials() != null) {
            helloRequester.fetchHelloWithCredentials(server, account.getCredentials());
        } else {
            throw new LogonFailedException();
        }

    }

    @Override
    public boolean isTokenUpdating() {
        return tokenUpdating;
    }

    @Override
    public boolean isNotificationUpdating() {
        return notificationUpdating;
    }

    /**
     * Persists the JSON first, then parses it to record the server version and the
     * password-storage rights. When storage is not both allowed and enabled, the password is
     * cleared and keep-password is switched off. If removeToken is true, the auth token is
     * invalidated as well. A parse or field failure is only logged, but the stored JSON is still
     * reloaded and the event still posted.
     */
    public synchronized void applyConfiguration(Context context, String json, boolean removeToken) {
        AccountHelper accountHelper = new AccountHelper(context);

        if (json != null) {
            accountHelper.setUserData(configurationKey, json);

            try {
                Configuration configuration = Configuration.createConfigurationFromJSON(json);

                //store server version in the Environment Info.
                EnvironmentInfo.setServerVersionFromString(context, configuration.getServerInformation().getVersion());

                boolean passwordStorageAllowed = configuration.getUserRights().isSavePasswordLocallyAllowed();
                boolean passwordStorageEnabled = configuration.getUserRights().isSavePasswordLocallyEnabled(false);

                accountHelper.setUserData(PASSWORD_STORAGE_ALLOWED_KEY, passwordStorageAllowed ? enabledValue : disabledValue);
                accountHelper.setUserData(PASSWORD_STORAGE_ENABLED_KEY, passwordStorageEnabled ? enabledValue : disabledValue);

                // Example: allowed true and enabled false store "1" and "0" above, and still take
                // this branch.
                if (!passwordStorageAllowed || !passwordStorageEnabled) {
                    AccountManager accountManager = accountHelper.getAccountManager();

                    CCSAccount ccsAccount = getCcsAccount(context);

                    if (removeToken) {
                        accountHelper.invalidateAuthToken(ccsAccount.getAccount());
                    }
                    accountManager.setPassword(ccsAccount.getAccount(), null);

                    setKeepUserPassword(context, false);
                }
            } catch (Exception e) {
                Log.d(tag, "Error creating Configuration from JSON");
            }
        }
        // Reloading from storage keeps the cache equal to what was persisted, including when json
        // was null and nothing was written.
        loadConfigurationFromStorage(context);
        EventBus.getDefault().post(new ConfigurationUpdateEvent());
    }

    /**
     * Clears the password, the token and the stored configuration for the device account, then
     * drops the cache. The next getCcsAccount rebuilds the account without a configuration.
     */
    public synchronized void logout(Context context) {
        AccountHelper helper = new AccountHelper(context);
        AccountManager accountManager = helper.getAccountManager();
        CCSAccount ccsAccount = getCcsAccount(context);
        if (ccsAccount != null) {
            accountManager.setPassword(ccsAccount.getAccount(), null);
            helper.invalidateAuthToken(ccsAccount.getAccount());
            helper.setUserData(configurationKey, null);
        }
        clearAccount();
    }

    public synchronized boolean isKeepUserPasswordEnabled(Context context) {
        AccountHelper accountHelper = new AccountHelper(context);
        String keepPassword = accountHelper.getUserData(keepUserPasswordKey);

        // Only the exact string "1" counts as enabled, and a missing value means off.
        return keepPassword != null && keepPassword.equals(enabledValue);
    }

    public synchronized void setKeepUserPassword(Context context, boolean enabled) {
        AccountHelper accountHelper = new AccountHelper(context);
        accountHelper.setUserData(keepUserPasswordKey, enabled ? enabledValue : disabledValue);
    }

    public synchronized void setUserPassword(Context context, String password) {
        new AccountHelper(context).setUserData(userPasswordKey, password);
    }

    /**
     * Fetches a fresh configuration whether or not the current one is valid, using the same
     * password-then-credentials choice as prepareRequest. The token is stored before the JSON is
     * applied, so a configuration that forbids password storage then invalidates that new token.
     */
    public synchronized void forceConfigurationUpdate(Context context)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
        Logz.logDebugTo(tag, "Configuration force update", true, true);

        getCcsAccount(context);

        Account userAccount = account.getAccount();
        ConfigurationTokenWrapper configurationTokenWrapper;

        AccountHelper helper = new AccountHelper(context);
        AccountManager accountManager = helper.getAccountManager();

        if (accountManager.getPassword(userAccount) != null) {
            configurationTokenWrapper = requestConfigurationWithPassword(context);
        } else if (account.getCredentials() != null) {
            configurationTokenWrapper = requestConfiguration(context);
        } else {
            throw new LogonFailedException();
        }

        storeAuthToken(context, configurationTokenWrapper.getAuthToken());
        applyConfigurationJson(context, configurationTokenWrapper.getConfigurationJson());

    }

    @Override
    public TokenCredentials getCredentials() {
        return account.getCredentials();
    }

    @Override
    public String fetchToken() throws LogonFailedException {
        // Returns the host value from the system configuration as the token. A missing account or
        // configuration is reported as a logon failure.
        if (account == null || account.getConfiguration() == null) {
            throw new LogonFailedException();
        }
        return account.getConfiguration().getSystemConfiguration().getHostEx();

    }

    /**
     * Returns the server version from the loaded configuration as the token type. The cached
     * account and its configuration must be set.
     */
    @Override
    public String getTokenType() {
        return account.getConfiguration().getServerInformation().getVersion();
    }

    @Override
    public void prepareRequest(Context context)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
        // Refetches only when the cached configuration reports itself invalid. Otherwise the
        // request goes ahead with the current configuration.
        if (!account.getConfiguration().isValid()) {
            Logz.logDebugTo(tag, "Configuration invalid", true, true);

            Account userAccount = account.getAccount();
            ConfigurationTokenWrapper configurationTokenWrapper;

            AccountHelper helper = new AccountHelper(context);
            AccountManager accountManager = helper.getAccountManager();

            if (accountManager.getPassword(userAccount) != null) {
                configurationTokenWrapper = requestConfigurationWithPassword(context);
            } else if (account.getCredentials() != null) {
                configurationTokenWrapper = requestConfiguration(context);
            } else {
                throw new LogonFailedException();
            }

            storeAuthToken(context, configurationTokenWrapper.getAuthToken());
            applyConfigurationJson(context, configurationTokenWrapper.getConfigurationJson());
        } else {
            Log.d(tag, "Configuration is valid");
        }
        Log.d(tag, "Done");
    }

    /**
     * Does nothing when told to skip, when there is no connection, or when there is no cached
     * account. Otherwise, a numeric X-Notify header with the 8 bit set triggers a credential-based
     * refetch and then a hello with notify value "8". For example, 12 & 8 = 8 refetches, while 5 &
     * 8 = 0 does nothing. A non-numeric header makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public void onResponseChecked(Context context, HttpsURLConnection conn, boolean skipUpdate)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
        if (skipUpdate) {
            Logz.logDebugTo(tag, "Skip configuration update", true, false);
            return;
        }

        if (conn == null) {
            return;
        }

        if (account == null) {
            return;
        }

        Account ccsAccount = account.getAccount();

        String notifyFlag = conn.getHeaderField("X-Notify");
        if (!TextUtils.isEmpty(notifyFlag)) {
            long notifyID = Long.parseLong(notifyFlag);
            // bit 8 of X-Notify signals a configuration change
            if ((notifyID & 8L) == 8L) {
                // The flag is reset in finally, so an exception thrown by the requests cannot
                // leave it set to true.
                notificationUpdating = true;
                try{
                    ConfigurationTokenWrapper configTokenWrapper = requestConfiguration(context);
                    storeAuthToken(context, configTokenWrapper.getAuthToken());
                    applyConfigurationJson(context, configTokenWrapper.getConfigurationJson());

                    HelloRequester helloRequester = new HelloRequester(context, this);
                    // fetchToken runs after the new configuration has been applied, so it reads
                    // the updated host. The password here comes from user data, not from
                    // AccountManager.
                    helloRequester.fetchHelloWithNotify(fetchToken(), ccsAccount.name, getUserPassword(context), "8");
                } finally {
                    notificationUpdating = false;
                }
            }
        }
    }

    /**
     * Stores any non-empty X-Token from a response as the new auth token, which also refreshes the
     * credentials.
     */
    @Override
    public synchronized void onResponse(Context context, HttpsURLConnection conn) {
        if (conn == null) {
            return;
        }

        String ccsToken = conn.getHeaderField("X-Token");

        if (!TextUtils.isEmpty(ccsToken)) {
            storeAuthToken(context, ccsToken);
        }
    }

    /**
     * Returns true, allowing a retry, either at once when skipUpdate is set or after a
     * password-based refetch succeeds. Any declared request exception gives false, and
     * tokenUpdating is cleared in both cases.
     */
    @Override
    public synchronized boolean retryAfterLogonFailure(Context context, boolean skipUpdate) {
        if (skipUpdate) {
            Logz.logDebugTo(tag, "Skip token update", true, false);
            return true;
        }

        Logz.logDebugTo(tag, "Start token update", true, false);

        tokenUpdating = true;
        try {
            ConfigurationTokenWrapper configurationTokenWrapper = requestConfigurationWithPassword(context);

            storeAuthToken(context, configurationTokenWrapper.getAuthToken());
            applyConfigurationJson(context, configurationTokenWrapper.getConfigurationJson());
        } catch (HttpResponseException | XCBStatusException | ConnectFailedException | LogonFailedException | ServerLicenseException | NotificationException e) {
            return false;
        } finally {
            tokenUpdating = false;
        }

        return true;
    }
}
