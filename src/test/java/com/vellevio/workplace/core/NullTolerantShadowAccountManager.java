package com.vellevio.workplace.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * A device's AccountManager takes user data with null values (they read back as absent);
 * Robolectric's throws on them. The log-on bundles of configured log-ons hold such values.
 */
@Implements(AccountManager.class)
public class NullTolerantShadowAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle values = userdata == null ? null : new Bundle(userdata);
        if (userdata != null) {
            for (String key : userdata.keySet()) {
                if (userdata.get(key) == null) {
                    values.remove(key);
                }
            }
        }
        return super.addAccountExplicitly(account, password, values);
    }
}
