/*
 * Checks that a stored account skips the log-on screen on the next start and that this start
 * stores a new ccs auth token different from the log-on's. A password changed on the server sends
 * the following start back to the log-on screen.
 */
package com.vellevio.workplace.core.initialization;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.browsing.BrowsingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartWithAccountTest extends AppTestBase {

    @Test
    public void nextStartSkipsTheLogOnScreenUntilThePasswordChangesOnTheServer() throws Exception {
        logOn();
        AccountManager accountManager = AccountManager.get(context);
        Account account = accountManager.getAccounts()[0];
        // The token from the first log-on is kept for comparison with the one the next start
        // stores.
        String firstToken = accountManager.peekAuthToken(account, "ccs");

        assertTrue(startApp() instanceof BrowsingActivity);
        assertNotNull(accountManager.peekAuthToken(account, "ccs"));
        assertNotEquals(firstToken, accountManager.peekAuthToken(account, "ccs"));

        server.setPassword(USER, "changed");
        assertTrue(startApp() instanceof LoginActivity);
    }
}
