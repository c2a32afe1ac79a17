/*
 * Checks SortManager in two ways: sorting a FileInfo list by category and order, and saving and
 * loading a sort choice for each folder in its database. In every ordering tried, the drive comes
 * first, then folders, then files. Ties are broken by name, and swapping the order and category
 * arguments is refused. After each test, the stored preferences are cleared and Koin is stopped.
 */
package com.vellevio.workplace.core.browsing.sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.util.Pair;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortOrderTest {

    /** The sort database is opened once per process, so later tests would inherit these sorts. */
    @After
    public void clearSortPreferencesAndStopKoin() {
        SortManager.clearSortPreferences(RuntimeEnvironment.getApplication());
        DefaultContextExtKt.stopKoin();
    }

    @Test
    public void foldersComeFirstThenTheChosenCategoryAndOrderWithTiesByName() {
        // Names mix upper and lower case, and two pairs tie on size (B.pdf and a.csv at 10, both
        // folders at 0), so the tie-break and case handling show in the expected orders.
        List<FileInfo> items = new ArrayList<>(Arrays.asList(
                item("c.txt", 1, 30, FileInfo.CTYPE_OTHER), item("b-folder", 6, 0, FileInfo.CTYPE_FOLDER),
                item("B.pdf", 3, 10, FileInfo.CTYPE_OTHER), item("A-folder", 5, 0, FileInfo.CTYPE_FOLDER),
                item("a.csv", 2, 10, FileInfo.CTYPE_OTHER), item("Z_", 0, 0, FileInfo.CTYPE_DRIVE)));

        // By name the comparison ignores case, putting A-folder before b-folder and a.csv before
        // B.pdf; the drive Z_ stays first even though Z would sort last.
        assertOrder(items, SortManager.CATEGORY_NAME, SortManager.ORDER_ASCENDING, "Z_", "A-folder", "b-folder", "a.csv", "B.pdf", "c.txt");
        // Descending reverses the names within each group, but the drive still leads and folders
        // still precede files.
        assertOrder(items, SortManager.CATEGORY_NAME, SortManager.ORDER_DESCENDING, "Z_", "b-folder", "A-folder", "c.txt", "B.pdf", "a.csv");
        assertOrder(items, SortManager.CATEGORY_SIZE, SortManager.ORDER_ASCENDING, "Z_", "A-folder", "b-folder", "a.csv", "B.pdf", "c.txt");
        // Equal sizes keep ascending name order even in descending mode. c.txt (30) comes first,
        // then a.csv and B.pdf (both 10) by name, and the folders (both 0) stay A before b.
        assertOrder(items, SortManager.CATEGORY_SIZE, SortManager.ORDER_DESCENDING, "Z_", "A-folder", "b-folder", "c.txt", "a.csv", "B.pdf");
        // By date descending, the larger value leads: b-folder (6) before A-folder (5), then B.pdf
        // (3), a.csv (2) and c.txt (1).
        assertOrder(items, SortManager.CATEGORY_DATE, SortManager.ORDER_DESCENDING, "Z_", "b-folder", "A-folder", "B.pdf", "a.csv", "c.txt");
        // sort takes the category before the order; the swapped pair is refused with
        // IllegalArgumentException rather than sorted some other way.
        assertThrows(IllegalArgumentException.class,
                () -> SortManager.sort(items, SortManager.ORDER_ASCENDING, SortManager.CATEGORY_NAME));
    }

    @Test
    public void eachFolderKeepsItsOwnSortInTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        Path documents = Path.valueOf(Path.remoteRoot(), "Documents");
        Path pictures = Path.valueOf(Path.remoteRoot(), "Pictures");
        SortManager.saveSortPreference(context, documents, SortManager.CATEGORY_DATE, SortManager.ORDER_ASCENDING);
        // Saving twice for one folder replaces the first choice, so loading returns the later
        // pair.
        SortManager.saveSortPreference(context, documents, SortManager.CATEGORY_SIZE, SortManager.ORDER_DESCENDING);

        assertEquals(Pair.create(SortManager.CATEGORY_SIZE, SortManager.ORDER_DESCENDING), SortManager.loadSortPreference(context, documents));
        // A folder with nothing saved gets the DEFAULT_CATEGORY and DEFAULT_ORDER pair.
        assertEquals(Pair.create(SortManager.DEFAULT_CATEGORY, SortManager.DEFAULT_ORDER), SortManager.loadSortPreference(context, pictures));
    }

    /**
     * Every item sits directly under the remote root, so only name, date, size and cType differ
     * between them; cType fills two argument positions.
     */
    private static FileInfo item(String name, long date, long size, int cType) {
        return new FileInfo(Path.valueOf(Path.remoteRoot(), name), date, size, false, cType, 0, cType);
    }

    /**
     * Sorts the shared list in place, so each call starts from the order the previous call left;
     * the whole resulting name list must match the expected names.
     */
    private static void assertOrder(List<FileInfo> items, int category, int order, String... names) {
        SortManager.sort(items, category, order);
        List<String> sorted = new ArrayList<>();
        for (FileInfo item : items) {
            sorted.add(item.getName());
        }
        assertEquals(Arrays.asList(names), sorted);
    }
}
