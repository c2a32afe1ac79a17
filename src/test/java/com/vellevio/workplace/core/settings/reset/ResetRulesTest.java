/*
 * Pins down what a reset deletes and what a log-out keeps, using the same stored data for both.
 * After signing in, store() writes a nested file, three empty databases, three preference files
 * with a marker value and a non-default sort for the remote root. The reset test runs the reset
 * service's work directly and expects all of it gone along with the account. The log-out test goes
 * through the init screen to the log-on screen and expects all of it kept, with the account's
 * server data and user intact and only the password cleared.
 */
package com.vellevio.workplace.core.settings.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.sorting.SortManager;
import com.vellevio.workplace.core.initialization.InitActivity;
import com.vellevio.workplace.core.settings.SettingsTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResetRulesTest extends SettingsTestBase {

    /**
     * These names are shared by store() and both tests, so each name written is also checked.
     */
    private static final String[] DATABASES = {"updownload.db", "printer.db", "file_status.db"};
    private static final String[] PREFERENCES = {"com.vellevio.android.conf.CorporateDriveConf",
            "tpmConfigurationPreference", "urlConfigurationPreference"};

    /**
     * Set by store(); the log-out test checks that it still exists.
     */
    private File file;

    /**
     * Runs after each test, even a failing one, so the sort preference that store() saved is
     * removed again.
     */
    @After
    public void clearSortPreferences() {
        SortManager.clearSortPreferences(context);
    }

    @Test
    public void resetRemovesFilesDatabasesPreferencesTheAccountAndTheSortDatabase() throws Exception {
        logOn();
        settle();
        store();
        // Confirms the non-default sort is stored, so reading the default after the reset proves
        // the reset removed it.
        assertEquals(SortManager.CATEGORY_SIZE, (int) SortManager.loadSortPreference(context, Path.remoteRoot()).first);

        // The work runs with an empty intent, so the restart extra used in the reset flow is
        // absent here.
        Robolectric.buildService(ResetIntentService.class).create().get().onHandleWork(new Intent());
        ShadowLooper.idleMainLooper();
        // An empty files folder shows the nested folders were removed, not just the file.
        assertEquals(0, context.getFilesDir().list().length);
        for (String database : DATABASES) {
            assertFalse(database, context.getDatabasePath(database).exists());
        }
        for (String preferences : PREFERENCES) {
            assertTrue(preferences, context.getSharedPreferences(preferences, Context.MODE_PRIVATE).getAll().isEmpty());
        }
        assertNull(new AccountHelper(context).getAccount());
        assertEquals(SortManager.DEFAULT_CATEGORY, (int) SortManager.loadSortPreference(context, Path.remoteRoot()).first);
    }

    @Test
    public void logOutKeepsFilesDatabasesPreferencesSortAndTheAccountsServerAndUser() throws Exception {
        logOn();
        settle();
        store();
        AccountHelper helper = new AccountHelper(context);
        String serverUrl = helper.getUserData("bundleServer");

        // Launching the init screen with true as its second argument must end at the log-on
        // screen.
        assertSame(LoginActivity.class, follow(launch(InitActivity.Companion.createIntent(context, true))).getClass());
        assertTrue(file.exists());
        for (String database : DATABASES) {
            assertTrue(database, context.getDatabasePath(database).exists());
        }
        for (String preferences : PREFERENCES) {
            assertEquals(preferences, "kept", context.getSharedPreferences(preferences, Context.MODE_PRIVATE).getString("key", null));
        }
        assertEquals(SortManager.CATEGORY_SIZE, (int) SortManager.loadSortPreference(context, Path.remoteRoot()).first);
        assertNotNull(helper.getAccount());
        assertEquals(USER, helper.getAccount().name);
        assertEquals(serverUrl, helper.getUserData("bundleServer"));
        assertNull(AccountManager.get(context).getPassword(helper.getAccount()));
    }

    private void store() throws Exception {
        // A file two folders deep checks that the reset deletes recursively.
        file = new File(context.getFilesDir(), "cortado/folder/file.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "data");
        for (String database : DATABASES) {
            // Opening and closing creates each database file on disk.
            context.openOrCreateDatabase(database, Context.MODE_PRIVATE, null).close();
        }
        for (String preferences : PREFERENCES) {
            // commit writes synchronously, so the values are stored before the test goes on.
            context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("key", "kept").commit();
        }
        // Both tests rely on CATEGORY_SIZE differing from DEFAULT_CATEGORY.
        SortManager.saveSortPreference(context, Path.remoteRoot(), SortManager.CATEGORY_SIZE, SortManager.ORDER_ASCENDING);
    }
}
