/*
 * Checks app restrictions used as a managed configuration. Restricting the endpoint and logon name
 * prefills the log-on screen and marks the new account as restriction-configured. A later change
 * of the restricted user, announced by the restrictions-changed broadcast, removes the account and
 * returns to a log-on screen holding the new name. A second test shows that a stored preference
 * turning file access off sends start-up to the blocking screen.
 */
package com.vellevio.workplace.core.configuration.managed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.NullTolerantShadowAccountManager;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.initialization.NoFileAccessBlockingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTolerantShadowAccountManager.class)
public class ManagedConfigurationTest extends AppTestBase {

    /**
     * Puts the Endpoint and LogonName keys into a bundle and hands it to setRestrictions.
     */
    private void restrict(String endpoint, String logonName) {
        Bundle restrictions = new Bundle();
        restrictions.putString("Endpoint", endpoint);
        restrictions.putString("LogonName", logonName);
        setRestrictions(restrictions);
    }

    @Test
    public void restrictionsPrefillTheLogOnAndAChangedUserWipesTheAccount() throws Exception {
        // The server's own base URL and the base class's USER give a configuration the log-on can
        // complete.
        restrict(server.getBaseUrl(), USER);
        Activity login = startApp();
        assertTrue(login instanceof LoginActivity);
        Activity browsing = logOnPrefilled(login);
        assertTrue(browsing instanceof BrowsingActivity);
        AccountManager accountManager = AccountManager.get(context);
        // The account records where its configuration came from under the keyConfigurationType
        // user-data key, here "restriction".
        assertEquals("restriction", accountManager.getUserData(accountManager.getAccounts()[0], "keyConfigurationType"));

        // Adds a second user to the server before the restrictions name it.
        server.addUser("other", PASSWORD);
        restrict(server.getBaseUrl(), "other");
        // The app reacts to the system's restrictions-changed broadcast, which is sent here after
        // the bundle is replaced.
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        login = follow(browsing);
        assertTrue(login instanceof LoginActivity);
        // The changed user leaves no account behind, and the username field shows the newly
        // restricted name.
        assertEquals(0, accountManager.getAccounts().length);
        assertEquals("other", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void fileAccessTurnedOffWithoutRestrictionsBlocksTheApp() throws Exception {
        // Writes enabled=false into the fileAccessEnabledPreference file before start, with no
        // restrictions set; commit writes synchronously, so startApp sees the value.
        context.getSharedPreferences("fileAccessEnabledPreference", 0).edit().putBoolean("enabled", false).commit();
        assertTrue(startApp() instanceof NoFileAccessBlockingScreenActivity);
    }
}
