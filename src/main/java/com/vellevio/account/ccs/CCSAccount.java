/*
 * Holds the cached state for one signed-in device account: the platform Account, the parsed
 * configuration and the token credentials, each replaced through its setter.
 */
package com.vellevio.account.ccs;

import android.accounts.Account;

import com.vellevio.account.ccs.configuration.Configuration;
import com.vellevio.android.httplibrary.credentials.TokenCredentials;
import com.vellevio.android.utilslibrary.generic.GenericUtils;

public class CCSAccount {

    private final String logTag = GenericUtils.getClassSimpleName(CCSAccount.class);

    private Account account;
    /**
     * These two are volatile, so a configuration or credentials object set on one thread is seen
     * by readers on other threads. The account field is not volatile.
     */
    private volatile Configuration configuration;
    private volatile TokenCredentials credentials;

    public CCSAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public TokenCredentials getCredentials() {
        return credentials;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setCredentials(TokenCredentials credentials) {
        this.credentials = credentials;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
