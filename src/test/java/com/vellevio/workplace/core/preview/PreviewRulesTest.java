/*
 * Unit checks of preview rules, with no screens involved. Page keys must be equal for the same
 * path, date and page, and differ when any of the three changes. The count key taken from a page
 * must equal the count key of its file and date. A memory cache sized for two 100x100 ARGB pages
 * must evict the least recently used page and hand its bitmap to the pool. BrowsingService's
 * static buildVersionName, called by reflection, must place a formatted date before a versioned
 * name's extension. Koin is stopped after each test.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.preview.cache.BitmapPool;
import com.vellevio.workplace.core.preview.cache.DocumentsMemoryCache;
import com.vellevio.workplace.core.preview.cache.Key;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;
import com.vellevio.workplace.core.preview.ui.Geometry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PreviewRulesTest {

    @After
    public void stopKoin() {
        // Stops the Koin context after each test, so the next test does not find it still running.
        DefaultContextExtKt.stopKoin();
    }

    @Test
    public void pageKeysTellFilesDatesAndPagesApartAndTheMemoryCacheEvictsTheLeastRecentlyUsedPage() {
        Path plan = Path.valueOf(Path.remoteRoot(), "Plan.txt");
        Key.Page first = Key.createPageKey(plan, 1000, 0);
        Key.Page second = Key.createPageKey(plan, 1000, 1);
        Key.Page third = Key.createPageKey(plan, 1000, 2);
        // A separately built but equal path gives an equal key, so keys compare by value.
        assertEquals(first, Key.createPageKey(Path.valueOf(Path.remoteRoot(), "Plan.txt"), 1000, 0));
        assertNotEquals(first, second);
        assertNotEquals(first, Key.createPageKey(plan, 2000, 0));
        // A name with a version suffix is a different file, so its key differs.
        assertNotEquals(first, Key.createPageKey(Path.valueOf(Path.remoteRoot(), "Plan.txt:1"), 1000, 0));
        // The count key taken from page 2 equals the one built from the file and date alone.
        assertEquals(Key.createCountKey(plan, 1000), Key.createCountKeyForPage(third));

        BitmapPool pool = new BitmapPool(1_000_000);
        // Each ARGB_8888 pixel takes 4 bytes, so one 100x100 page is 40000 bytes and the cache
        // holds 80000, room for exactly two pages.
        DocumentsMemoryCache cache = new DocumentsMemoryCache(2 * 100 * 100 * 4, pool);
        Bitmap evicted = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        cache.putPage(first, new DefaultDocumentPage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        cache.putPage(second, new DefaultDocumentPage(evicted));
        // Reading the first page makes it the most recently used, which leaves the second page as
        // the least recent.
        cache.getPage(first);
        // A third page would bring the total to 120000 bytes, so the second page is evicted.
        cache.putPage(third, new DefaultDocumentPage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(cache.isPageLoaded(first));
        assertFalse(cache.isPageLoaded(second));
        assertTrue(cache.isPageLoaded(third));
        // The evicted bitmap goes to the pool and is found again by its 100x100 geometry.
        assertSame(evicted, pool.get(Geometry.create(100, 100)));
    }

    @Test
    public void anExtractedVersionIsNamedAfterTheFileWithItsDateBeforeTheExtension() {
        long date = 1_500_000_000_000L;
        // The expected stamp uses the same pattern and default locale as the expected names; hh is
        // the 12-hour field.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_hh-mm", Locale.getDefault()).format(date);
        // The version suffix ":3" is dropped, and "_" plus the stamp goes before the extension.
        assertEquals("plan_" + stamp + ".docx", versionName("plan.docx:3", date));
        // A name with no extension gets the stamp at its end.
        assertEquals("README_" + stamp, versionName("README:2", date));
        // Only the last dot starts the extension, so "a.b" stays whole.
        assertEquals("a.b_" + stamp + ".txt", versionName("a.b.txt:12", date));
    }

    /**
     * Calls the private static method by reflection, passing the name as a remote Path and the
     * date as a long.
     */
    private static String versionName(String name, long date) {
        return ReflectionHelpers.callStaticMethod(BrowsingService.class, "buildVersionName",
                ClassParameter.from(Path.class, Path.valueOf(Path.remoteRoot(), name)), ClassParameter.from(long.class, date));
    }
}
