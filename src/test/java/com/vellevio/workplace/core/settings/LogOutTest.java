package com.vellevio.workplace.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends SettingsTestBase {

    @Test
    public void logOutDropsPasswordAndTokenAndShowsTheLogOnScreenWithServerAndUser() throws Exception {
        Activity browsing = openSettings();
        AccountHelper helper = new AccountHelper(context);
        AccountManager accounts = AccountManager.get(context);
        Account account = helper.getAccount();

        // Cancel keeps the session.
        confirm(browsing, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(browsing.isFinishing());
        assertNotNull(accounts.peekAuthToken(account, helper.getAuthTokenType()));

        confirm(browsing, DialogInterface.BUTTON_POSITIVE);
        Activity login = follow(browsing);
        assertSame(LoginActivity.class, login.getClass());
        assertEquals("127.0.0.1:" + server.getPort(), text(login, R.id.server));
        assertEquals(USER, text(login, R.id.username));
        assertEquals("", text(login, R.id.password));
        assertEquals(account, helper.getAccount());
        assertNull(accounts.getPassword(account));
        assertNull(accounts.peekAuthToken(account, helper.getAuthTokenType()));
    }

    private static void confirm(Activity browsing, int button) {
        browsing.findViewById(R.id.tv_setting_logout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment logout = (DialogFragment) ((FragmentActivity) browsing).getSupportFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) logout.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
