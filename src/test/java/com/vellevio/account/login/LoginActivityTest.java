/*
 * Builds the login activity directly, with the platform Application instead of the app's own, and
 * passes a bundle that sets the configuration type to manual. It then checks the form: the hints
 * of the server, user name and password fields, the text of the log-on button, and that the button
 * is visible but disabled.
 */
package com.vellevio.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginActivityTest {

    @Test
    public void showsTheLogOnFormWithEmptyFieldsAndADisabledButton() {
        Bundle accountBundle = new Bundle();
        accountBundle.putString("keyConfigurationType", "manual");
        // The account bundle reaches the activity as an intent extra under
        // LoginFragment.LOGIN_BUNDLE.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginFragment.LOGIN_BUNDLE, accountBundle);

        // setup runs the usual lifecycle through create, start and resume, so the form's views
        // exist when they are looked up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        EditText server = activity.findViewById(R.id.server);
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);
        Button logOn = activity.findViewById(R.id.loginButton);
        // Hints and button text are compared as literal English strings, so the default resources
        // must be in use.
        assertEquals("Server", server.getHint().toString());
        assertEquals("User name", username.getHint().toString());
        assertEquals("Password", password.getHint().toString());
        assertEquals("Log on", logOn.getText().toString());
        assertEquals(View.VISIBLE, logOn.getVisibility());
        // Nothing typed yet: the log-on button waits for server, user name and password.
        assertFalse(logOn.isEnabled());
    }
}
