/*
 * Writes one file into device storage and one into secure storage, both with a fixed modification
 * time. It then switches the drawer between the device, secure and remote roots, checking the
 * action bar title and the rows each one lists.
 */
package com.vellevio.workplace.core.browsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TopLevelsTest extends BrowsingTestBase {

    /**
     * A fixed time lets the expected date text be built with the same formatter the row uses.
     */
    private static final long MODIFIED = 1_500_000_000_000L;

    @Test
    public void drawerListsDeviceStorageSecureStorageAndTheServer() throws Exception {
        File local = new File(((Path.AbstractLocal) Path.localRoot()).getFullPath(), "local.txt");
        File secure = new File(((Path.AbstractLocal) Path.secureRoot()).getFullPath(), "secret.pdf");
        for (File file : new File[]{local, secure}) {
            // The secure root may not exist yet, so its parent folders are created first.
            file.getParentFile().mkdirs();
            // Each file holds its own name, so "local.txt" is 9 bytes and "secret.pdf" is 10,
            // which are the sizes asserted below.
            Files.writeString(file.toPath(), file.getName());
            file.setLastModified(MODIFIED);
        }
        Activity browsing = logOn();
        settle();

        browsing.findViewById(R.id.local).performClick();
        settle();
        assertEquals(context.getString(R.string.brw_drawer_local), browsing.getActionBar().getTitle());
        View row = row(browsing, "local.txt");
        assertEquals("9 B", text(row, R.id.size));
        assertEquals(GenericUtils.formatDateTime(context, MODIFIED), text(row, R.id.last_modified_date));

        browsing.findViewById(R.id.secure).performClick();
        settle();
        assertEquals(context.getString(R.string.brw_drawer_secure), browsing.getActionBar().getTitle());
        assertEquals("10 B", text(row(browsing, "secret.pdf"), R.id.size));
        // The row for the .pdf name is expected to show the PDF type drawable.
        assertEquals(R.drawable.brw_type_pdf, icon(row(browsing, "secret.pdf")));

        browsing.findViewById(R.id.remote).performClick();
        settle();
        assertEquals(context.getString(R.string.brw_drawer_remote), browsing.getActionBar().getTitle());
        // The remote root lists the server's top folders again, Documents among them.
        assertTrue(names(browsing).contains("Documents"));
    }
}
