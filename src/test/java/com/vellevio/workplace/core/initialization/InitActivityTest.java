/*
 * Checks that starting the app with no stored account ends on the log-on screen, following the
 * start-up activities through AppTestBase's startApp.
 */
package com.vellevio.workplace.core.initialization;

import static org.junit.Assert.assertTrue;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest extends AppTestBase {

    @Test
    public void startWithNoAccountOpensTheLogOnScreen() throws Exception {
        assertTrue(startApp() instanceof LoginActivity);
    }
}
