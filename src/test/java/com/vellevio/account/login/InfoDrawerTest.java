package com.vellevio.account.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoDrawerTest.StandInLinkResources.class)
public class InfoDrawerTest extends AppTestBase {

    @Test
    public void drawerOpensTheInfoLinksAndShowsCopyrightAndVersion() throws Exception {
        // Set before startApp so the address is in place when the app first looks up the link; the
        // field is static because Robolectric, not the test, creates the shadow instances.
        StandInLinkResources.dataProtection = server.getBaseUrl() + "/workplace/data-protection";
        Activity login = startApp();
        ((DrawerLayout) login.findViewById(R.id.drawer)).openDrawer(GravityCompat.START);
        // Runs the work queued on the main looper so the drawer has finished opening before its
        // entries are searched.
        ShadowLooper.idleMainLooper();

        assertEquals(context.getString(R.string.link_about), open(login, R.string.info_about));
        assertEquals(context.getString(R.string.link_imprint), open(login, R.string.info_imprint));
        assertEquals(context.getString(R.string.link_help), open(login, R.string.info_help));
        // The app is given the data-protection path, but the test expects the page it opens to be
        // the privacy-policy path on the same server.
        assertEquals(server.getBaseUrl() + "/workplace/privacy-policy", open(login, R.string.info_data_protection));
        assertEquals("© 2024 Vellevio. All rights reserved.", ((TextView) login.findViewById(R.id.copyright_text)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) login.findViewById(R.id.copyright_version)).getText().toString());
    }

    /** Clicks the drawer entry with this title and returns the address of the page it opens. */
    private static String open(Activity login, int title) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view under the navigation whose text matches the title.
        // The first match is used, and the click goes to its parent, which the test treats as the
        // entry's clickable item.
        login.findViewById(R.id.navigation).findViewsWithText(found, login.getString(title), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        Intent view = null;
        // The link can be opened after other work has run, so the loop polls up to 100 times,
        // sleeping 50 ms each time (about five seconds), and idles the main looper until an
        // activity start is recorded.
        for (int i = 0; i < 100 && view == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            view = shadowOf(login).getNextStartedActivity();
        }
        // Each entry must open its link as a plain ACTION_VIEW intent; only its data string is
        // handed back for comparison.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** The data protection link of the app's strings, pointed at the stand-in. */
    @Implements(Resources.class)
    public static class StandInLinkResources extends ShadowResources {
        static String dataProtection;

        @RealObject
        private Resources real;

        @Implementation
        protected String getString(int id) {
            // Only the data protection id is answered from the static field. Any other id goes
            // through the reflector's @Direct call to the unshadowed Resources.getString, so the
            // call does not come back into this method.
            return id == R.string.link_data_protection ? dataProtection : reflector(ResourcesReflector.class, real).getString(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String getString(int id);
    }
}
