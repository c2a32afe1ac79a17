/*
 * Drives the login screen through three refused attempts and then one that succeeds. An
 * unreachable address, a wrong password and an empty password each raise an error dialog with its
 * own message, and none may leave an account of the corporate type. An address typed with http:
 * then logs on, stores the configuration and a ccs token on the new account, and opens the
 * browsing screen. type fills the three fields; dismissError lets the attempt finish, reads the
 * dialog's message and closes it.
 */
package com.vellevio.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LogOnTest extends AppTestBase {

    private static final String ACCOUNT_TYPE = "com.vellevio.account.corporate";

    @Test
    public void logOnRefusesWrongInputThenMakesTheAccountAndOpensBrowsing() throws Exception {
        Activity login = startApp();
        AccountManager accountManager = AccountManager.get(context);
        int freePort;
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there, so the first attempt cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }

        type(login, "https://127.0.0.1:" + freePort, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(context.getString(R.string.error_connection_failed), dismissError(login));

        type(login, server.getBaseUrl(), "wrong");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(context.getString(R.string.error_invalid_credentials), dismissError(login));
        // A refused log-on must not create an account of the corporate type.
        assertEquals(0, accountManager.getAccountsByType(ACCOUNT_TYPE).length);

        type(login, server.getBaseUrl(), "");
        // With an empty password the button is disabled, so the attempt is made through the
        // keyboard's Done action; that path still runs and ends in the invalid-credentials
        // message.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.error_invalid_credentials), dismissError(login));
        assertEquals(0, accountManager.getAccountsByType(ACCOUNT_TYPE).length);

        // An address typed with http: is sent over https.
        type(login, server.getBaseUrl().replace("https:", "http:"), PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        Activity browsing = follow(login);
        // Element 0 is the account this log-on made, since the refused attempts were checked to
        // leave none.
        Account account = accountManager.getAccountsByType(ACCOUNT_TYPE)[0];
        assertEquals(USER, account.name);
        // A successful log-on must store both the configuration string in the user data and an
        // auth token of type ccs.
        assertNotNull(accountManager.getUserData(account, "keyCCSConfigurationString"));
        assertNotNull(accountManager.peekAuthToken(account, "ccs"));
        assertTrue(browsing instanceof BrowsingActivity);
    }

    private static void type(Activity login, String address, String password) {
        ((EditText) login.findViewById(R.id.server)).setText(address);
        ((EditText) login.findViewById(R.id.username)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    private static String dismissError(Activity login) throws Exception {
        // follow is used only to let the attempt run to its end before the dialog is read; the
        // activity it returns is not needed.
        follow(login);
        // getLatestAlertDialog gives the most recently created dialog, and isShowing confirms it
        // is still open for this attempt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // The positive button is clicked and the looper idled so the dialog is closed before the
        // next attempt types into the form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }
}
