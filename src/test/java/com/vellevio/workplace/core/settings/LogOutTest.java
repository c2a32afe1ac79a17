/*
 * Checks the settings log-out in two steps on one signed-in settings screen: cancelling the
 * question leaves the activity running with its auth token, then confirming it leads to the log-on
 * screen. That screen is pre-filled with the local stub server's address and the user, with an
 * empty password, while the account itself stays and only its password and auth token are gone.
 */
package com.vellevio.workplace.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends SettingsTestBase {

    @Test
    public void logOutDropsPasswordAndTokenAndShowsTheLogOnScreenWithServerAndUser() throws Exception {
        Activity browsing = openSettings();
        AccountHelper helper = new AccountHelper(context);
        AccountManager accounts = AccountManager.get(context);
        Account account = helper.getAccount();

        // Cancel keeps the session.
        logOut(browsing, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(browsing.isFinishing());
        // peekAuthToken reads the cached token without requesting a new one, so a non-null value
        // here means cancel left it in place.
        assertNotNull(accounts.peekAuthToken(account, helper.getAuthTokenType()));

        logOut(browsing, DialogInterface.BUTTON_POSITIVE);
        Activity login = follow(browsing);
        assertSame(LoginActivity.class, login.getClass());
        assertEquals("127.0.0.1:" + server.getPort(), text(login, R.id.server));
        assertEquals(USER, text(login, R.id.username));
        assertEquals("", text(login, R.id.password));
        // The same account before and after shows that log-out keeps the account entry and clears
        // only its secrets.
        assertEquals(account, helper.getAccount());
        assertNull(accounts.getPassword(account));
        assertNull(accounts.peekAuthToken(account, helper.getAuthTokenType()));
    }
}
