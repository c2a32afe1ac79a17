/*
 * Checks that a parsed configuration counts as valid only while its System VALIDITY lasts, and
 * that preparing a request replaces an expired one. The test adds an account whose user data holds
 * a one-second configuration and lets it lapse. It then calls prepareRequest and expects the same
 * account object to report a validity of 3600.
 */
package com.vellevio.account.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.vellevio.account.ccs.configuration.Configuration;
import com.vellevio.workplace.core.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationExpiryTest extends AppTestBase {

    @Test
    public void configurationHoldsForItsValidityThenIsFetchedAgain() throws Exception {
        assertTrue(Configuration.createConfigurationFromJSON("{\"System\":{\"VALIDITY\":3600}}").isValid());
        // A VALIDITY of 0 already counts as expired at the moment the configuration is parsed.
        assertFalse(Configuration.createConfigurationFromJSON("{\"System\":{\"VALIDITY\":0}}").isValid());

        Bundle userData = new Bundle();
        userData.putString("bundleServer", server.getBaseUrl());
        userData.putString("keyCCSConfigurationString", "{\"System\":{\"VALIDITY\":1}}");
        AccountManager.get(context).addAccountExplicitly(new Account(USER, "com.vellevio.account.corporate"), PASSWORD, userData);
        CCSAccountManager manager = CCSAccountManager.getInstance();
        // The manager is a shared instance, so it is cleared before the account just added is read
        // through it.
        manager.clearAccount();
        CCSAccount account = manager.getCcsAccount(context);
        // One second of sleep outlasts the VALIDITY of 1 stored in the user data, so the
        // configuration must now count as expired.
        Thread.sleep(1000);
        assertFalse(account.getConfiguration().isValid());
        manager.prepareRequest(context);
        // The account object read before the sleep now reports the new validity, so prepareRequest
        // updates that object in place and no new account has to be fetched.
        assertEquals(3600, account.getConfiguration().getSystemConfiguration().getValidity());
        assertTrue(account.getConfiguration().isValid());
    }
}
