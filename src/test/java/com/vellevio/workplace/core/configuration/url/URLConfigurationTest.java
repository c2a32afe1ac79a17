/*
 * Checks configuration by link. A configure URL carrying server and userName opens the app's
 * handler and prefills the log-on screen, and logging on leaves an account marked "url". An intent
 * without any URL shows an error toast. The parser test shows URLConfigurationParser decoding
 * query values and matching parameter names regardless of case, while a URL without them gives a
 * configuration that is not usable.
 */
package com.vellevio.workplace.core.configuration.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.NullTolerantShadowAccountManager;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.configuration.WorkplaceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTolerantShadowAccountManager.class)
public class URLConfigurationTest extends AppTestBase {

    @Test
    public void configurationLinkPrefillsAndLocksTheLogOnScreen() throws Exception {
        // The server address is itself a URL, so it is percent-encoded to survive as a single
        // query value.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://workplace.vellevio.com/configure?server="
                + Uri.encode(server.getBaseUrl()) + "&userName=" + USER));
        // The link's handler is found as the system would find it, by resolving the VIEW intent,
        // and is then set explicitly for launch.
        link.setClassName(context, context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity login = follow(launch(link));

        assertTrue(login instanceof LoginActivity);
        assertTrue(logOnPrefilled(login) instanceof BrowsingActivity);
        AccountManager accountManager = AccountManager.get(context);
        // keyConfigurationType records the source of the configuration, here "url".
        assertEquals("url", accountManager.getUserData(accountManager.getAccounts()[0], "keyConfigurationType"));

        // A link without an address is refused with a hint.
        follow(launch(new Intent(Intent.ACTION_VIEW).setClass(context, URLConfigurationActivity.class)));
        // The intent sent straight to URLConfigurationActivity has no data at all, and the toast
        // shows uc_url_error.
        assertEquals(context.getString(R.string.uc_url_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parserTakesServerAndUserNameFromTheQueryInAnyCase() {
        WorkplaceConfiguration configuration = new URLConfigurationParser(
                "https://workplace.vellevio.com/?USERNAME=a%40b.example&server=https%3A%2F%2Fhost%3A8443").parse();
        assertEquals("https://host:8443", configuration.getServer());
        assertEquals("a@b.example", configuration.getUserName());
        // With neither parameter present, the parsed configuration fails isUsable.
        assertFalse(WorkplaceConfiguration.Companion.isUsable(new URLConfigurationParser("https://workplace.vellevio.com/").parse()));
    }
}
