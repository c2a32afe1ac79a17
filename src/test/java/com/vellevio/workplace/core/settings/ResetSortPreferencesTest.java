/*
 * Checks that the settings reset-sort row removes the saved sort choice of every folder and
 * confirms with a toast. Two folders, the remote root and its Documents folder, first get
 * different non-default sorts, and both must read back the default category and order afterwards.
 */
package com.vellevio.workplace.core.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.sorting.SortManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetSortPreferencesTest extends SettingsTestBase {

    @Test
    public void forgetsEveryFoldersSortWithAToast() throws Exception {
        Activity browsing = openSettings();
        Path documents = Path.valueOf(Path.remoteRoot(), "Documents");
        SortManager.saveSortPreference(context, Path.remoteRoot(), SortManager.CATEGORY_DATE, SortManager.ORDER_DESCENDING);
        SortManager.saveSortPreference(context, documents, SortManager.CATEGORY_SIZE, SortManager.ORDER_ASCENDING);

        browsing.findViewById(R.id.tv_setting_reset_sort_prefs).performClick();
        // Idling the main looper lets the click's posted work show the toast before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.set_reset_sort_prefs_toast), ShadowToast.getTextOfLatestToast());
        for (Path path : new Path[]{Path.remoteRoot(), documents}) {
            // loadSortPreference returns a pair with the category first and the order second.
            assertEquals(SortManager.DEFAULT_CATEGORY, (int) SortManager.loadSortPreference(context, path).first);
            assertEquals(SortManager.DEFAULT_ORDER, (int) SortManager.loadSortPreference(context, path).second);
        }
    }
}
