/*
 * Logs on once, leaves a marker file in the app's files directory, then logs on as a different
 * user through the login screen. It expects the browsing screen to open and the device to hold
 * exactly one account, named second. The marker file must be gone, so switching users clears what
 * the earlier account left. NullTolerantShadowAccountManager is installed as the AccountManager
 * shadow for this run.
 */
package com.vellevio.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.NullTolerantShadowAccountManager;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTolerantShadowAccountManager.class)
public class LogOnAgainTest extends AppTestBase {

    @Test
    public void logOnAsAnotherUserResetsAndReplacesTheAccount() throws Exception {
        logOn();
        File oldData = new File(context.getFilesDir(), "old-account-data");
        // createNewFile returns false if the file already exists, so this proves the marker is new
        // and its later absence comes from the second log-on.
        assertTrue(oldData.createNewFile());
        server.setPassword(USER, "changed");
        // The server must know the second user and password before the form is submitted with
        // them.
        server.addUser("second", "second123");

        Activity login = startApp();
        ((EditText) login.findViewById(R.id.username)).setText("second");
        ((EditText) login.findViewById(R.id.password)).setText("second123");
        login.findViewById(R.id.loginButton).performClick();

        // follow returns the activity the login screen goes on to, and for the second user it must
        // be the browsing screen.
        assertTrue(follow(login) instanceof BrowsingActivity);
        Account[] accounts = AccountManager.get(context).getAccounts();
        // Exactly one account remains, so the first user's account is removed rather than kept
        // next to the new one.
        assertEquals(1, accounts.length);
        assertEquals("second", accounts[0].name);
        assertFalse(oldData.exists());
    }
}
