/*
 * Robolectric tests of the account authenticator, reached through its IAccountAuthenticator binder
 * as the system AccountManager reaches it. Each test gets the binder from authenticator(), which
 * also checks that the manifest maps the authenticator intent to CortadoAuthService. Every bundle
 * passed to onResult is collected, in order, in results, while onError fails the test at once. The
 * tests rely on the context, server, USER, logOn, launch and follow members inherited from
 * AppTestBase.
 */
package com.vellevio.account.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest extends AppTestBase {

    /**
     * Filled in call order across all authenticator calls of one test, so the second call's bundle
     * is read at index 1.
     */
    private final List<Bundle> results = new ArrayList<>();

    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle result) {
            results.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Any reported error fails the test, so an expected refusal must arrive as a result
            // bundle, as addAccount's errorMessage does.
            fail(message);
        }
    };

    /** The authenticator as the system's AccountManager reaches it: bound through the manifest's service. */
    private IAccountAuthenticator authenticator() throws Exception {
        // The app is granted ACCOUNT_MANAGER before the binding.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        // Resolving through the package manager checks the manifest declaration, not just the
        // class; the assert fails if another service answers the intent.
        String service = context.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        assertEquals(CortadoAuthService.class.getName(), service);
        return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(CortadoAuthService.class).onBind(bind));
    }

    @Test
    public void addingAnAccountFromOutsideTheAppIsRefusedWithTheHint() throws Exception {
        authenticator().addAccount(response, AccountConstants.accountType, AccountConstants.authTokenType, null, new Bundle());
        // Idles the main looper so that work posted to it has run before the asserts.
        ShadowLooper.idleMainLooper();

        String hint = context.getString(R.string.auth_account_from_tpm);
        assertEquals(hint, results.get(0).getString("errorMessage"));
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(context).getAccounts().length);
    }

    @Test
    public void getAuthTokenFetchesTheServersTokenAndARejectedPasswordLeadsToTheLogOnScreen() throws Exception {
        logOn();
        AccountManager accountManager = AccountManager.get(context);
        Account account = accountManager.getAccounts()[0];
        // The token stored at log-on, kept to show that getAuthToken stores a different token
        // rather than handing this one back.
        String logOnToken = accountManager.peekAuthToken(account, AccountConstants.authTokenType);

        authenticator().getAuthToken(response, account, AccountConstants.authTokenType, new Bundle());
        String token = results.get(0).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        assertNotEquals(logOnToken, token);
        assertEquals(token, accountManager.peekAuthToken(account, AccountConstants.authTokenType));

        // After the server's password changes, the next token request is refused, and the
        // authenticator answers with an intent instead of a token.
        server.setPassword(USER, "changed");
        authenticator().getAuthToken(response, account, AccountConstants.authTokenType, new Bundle());
        // The second result bundle carries that intent; the activity it starts is followed to a
        // LoginActivity whose user name field is already filled in.
        Activity login = follow(launch((Intent) results.get(1).getParcelable(AccountManager.KEY_INTENT)));
        assertTrue(login instanceof LoginActivity);
        assertEquals(USER, ((EditText) login.findViewById(R.id.username)).getText().toString());
    }
}
