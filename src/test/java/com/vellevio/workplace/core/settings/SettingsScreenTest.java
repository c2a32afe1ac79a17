package com.vellevio.workplace.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends SettingsTestBase {

    @Test
    public void showsUserVersionAndCopyrightAndOpensLinksAndServicePortal() throws Exception {
        Activity browsing = openSettings();
        assertEquals(context.getString(R.string.abt_settings), browsing.getActionBar().getTitle());
        assertNull(browsing.getActionBar().getSubtitle());
        assertEquals(USER, text(browsing, R.id.tv_user_displayname));
        assertEquals("Version: 1.0", text(browsing, R.id.tv_settings_version));
        assertEquals("© 2024 Vellevio. All rights reserved.", text(browsing, R.id.tv_settings_copyright));

        // The two arrays are parallel: the row at each index must open the link at the same index.
        int[] views = {R.id.tv_settings_about, R.id.tv_settings_data_imprint, R.id.tv_settings_help, R.id.tv_settings_data_protection};
        int[] links = {R.string.link_about, R.string.link_imprint, R.string.link_help, R.string.link_data_protection};
        // nextStarted also takes the intent off the started list, so each loop pass sees only its
        // own row's start.
        for (int i = 0; i < views.length; i++) {
            browsing.findViewById(views[i]).performClick();
            Intent opened = nextStarted(browsing);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // Without a network the data protection link has no redirect to follow.
            assertEquals(context.getString(links[i]), opened.getDataString());
        }

        // The portal opens only when a browser can show it.
        browsing.findViewById(R.id.tv_settings_service_portal).performClick();
        assertNull(shadowOf(browsing).getNextStartedActivity());
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registering an activity with a filter for VIEW, DEFAULT and the https scheme makes the
        // portal intent resolvable.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        browsing.findViewById(R.id.tv_settings_service_portal).performClick();
        Uri portal = nextStarted(browsing).getData();
        // Clearing the query leaves only the base address and path, so the token and type
        // parameters are checked separately below.
        assertEquals(server.getBaseUrl() + "/up/Account/LogOnByTokenToHome", portal.buildUpon().clearQuery().build().toString());
        assertEquals(CCSAccountManager.getInstance().getCcsAccount(context).getCredentials().getToken(), portal.getQueryParameter("token"));
        assertEquals("ccs", portal.getQueryParameter("type"));
    }
}
