package com.vellevio.workplace.core.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFolderTest extends BrowsingTestBase {

    /**
     * A fixed modification time, so the row's date can be compared with the app's own formatter
     * for the same instant.
     */
    private static final long MODIFIED = 1_500_000_000_000L;

    @Test
    public void listsAFolderOpensFoldersAndArchivesGoesBackAndRefreshes() throws Exception {
        new File(server.getRoot(), "Documents/Welcome.txt").setLastModified(MODIFIED);
        Activity browsing = logOn();
        settle();
        // The expected order ignores letter case: pdf sits between Documents and Pictures.
        List<String> root = List.of("Documents", "pdf", "Pictures", "Team");
        assertEquals(root, names(browsing));
        assertEquals(R.drawable.brw_type_folder, icon(row(browsing, "Team")));
        // Folder rows hide the size field rather than showing it.
        assertEquals(View.GONE, row(browsing, "Team").findViewById(R.id.size).getVisibility());

        open(browsing, "Documents");
        assertEquals(List.of("archive.zip", "notes.csv", "Report.pdf", "Welcome.txt"), names(browsing));
        View welcome = row(browsing, "Welcome.txt");
        // The sample tree's Welcome.txt is expected to show its size as 86 bytes.
        assertEquals("86 B", text(welcome, R.id.size));
        assertEquals(GenericUtils.formatDateTime(context, MODIFIED), text(welcome, R.id.last_modified_date));
        assertEquals(R.drawable.brw_type_text, icon(welcome));
        assertEquals(R.drawable.brw_type_pdf, icon(row(browsing, "Report.pdf")));
        assertEquals(R.drawable.brw_type_archive, icon(row(browsing, "archive.zip")));

        // The zip is opened like a folder and lists its own entries.
        open(browsing, "archive.zip");
        assertEquals(List.of("data", "readme.txt"), names(browsing));
        // The first back press leaves the archive for Documents; the second returns to the root.
        browsing.onBackPressed();
        settle();
        assertTrue(names(browsing).contains("Welcome.txt"));
        browsing.onBackPressed();
        settle();
        assertEquals(root, names(browsing));

        open(browsing, "pdf");
        assertTrue(browsing.findViewById(R.id.empty_state_layout).isShown());
        assertEquals("This folder is empty.", text(browsing.findViewById(R.id.empty_state_layout), R.id.empty_state_label));
        // The file is written straight into the server's folder, so the screen can only learn of
        // it through the refresh.
        Files.writeString(new File(server.getRoot(), "pdf/new.txt").toPath(), "new");
        pullToRefresh(browsing);
        assertEquals(List.of("new.txt"), names(browsing));
        assertFalse(browsing.findViewById(R.id.empty_state_layout).isShown());
    }

    /**
     * Drags the list down. Robolectric draws nothing, so the spinner's move into place never ends
     * by itself; the test ends it on the spinner (the layout's ImageView), which hands the refresh on.
     */
    private void pullToRefresh(Activity browsing) throws Exception {
        ViewGroup layout = browsing.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Moves at y = 100, 200, 300 and 400, a drag of 390 pixels from the down point at y = 10.
        for (int y = 100; y <= 400; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
        // onAnimationEnd is protected on View, so it is reached by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
        // Lets the refreshed listing reach the list before the caller checks it.
        settle();
    }
}
