/*
 * Runs a file's version history end to end on the preview screen against the stub server. The file
 * gets three versions, and the test checks the list and the date of the oldest. It then opens that
 * oldest version, extracts it beside the original under a date-stamped name, and deletes another
 * version through the confirmation dialog. expand waits for the footer's adapter, opens the info
 * panel and waits until every row is laid out. choose clicks a freshly built row and drains the
 * main looper.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;
import com.vellevio.workplace.core.preview.widget.PreviewFooterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest extends PreviewTestBase {

    /**
     * Fixed modification time, in milliseconds since the epoch, for the first version; both the
     * date shown in the list and the extracted file's name are derived from it.
     */
    private static final long FIRST = 1_500_000_000_000L;

    @Test
    public void versionsAreListedShownExtractedBesideTheFileAndDeleted() throws Exception {
        File file = new File(server.getRoot(), "Documents/Plan.txt");
        Files.writeString(file.toPath(), "First plan\n");
        // Set right after writing, so the first content carries FIRST before the two overwrites
        // add newer versions on the stub server.
        file.setLastModified(FIRST);
        server.overwrite(USER, "\\Documents", "Plan.txt", "Second plan\n");
        server.overwrite(USER, "\\Documents", "Plan.txt", "Third plan\n");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");

        PreviewActivity preview = preview(browsing, "Plan.txt");
        ListView versions = expand(preview);
        // There are three versions in all, and the row at index 2 shows FIRST's date, so the
        // oldest version is listed last.
        assertEquals(3, versions.getAdapter().getCount());
        assertEquals(GenericUtils.formatDateTime(context, FIRST),
                text(versions.getAdapter().getView(2, null, versions), R.id.version_date));
        choose(versions, 2);
        await(() -> page(preview, 0) instanceof DefaultDocumentPage);
        shadowOf(preview).getOptionsMenu().performIdentifierAction(R.id.action_extract_version, 0);
        follow(preview);
        settle();
        // Expected name: 'Plan_', then FIRST formatted in the default locale as yyyy-MM-dd_hh-mm,
        // then the original '.txt' extension; its content must be the first version's.
        String extracted = "Plan_" + new SimpleDateFormat("yyyy-MM-dd_hh-mm", Locale.getDefault()).format(FIRST) + ".txt";
        assertEquals("First plan\n", Files.readString(new File(server.getRoot(), "Documents/" + extracted).toPath()));
        assertTrue(names(browsing).contains(extracted));

        PreviewActivity again = preview(browsing, "Plan.txt");
        choose(expand(again), 1);
        shadowOf(again).getOptionsMenu().performIdentifierAction(R.id.action_delete_version, 0);
        // Drains the main looper so the confirmation fragment is committed and can be found by its
        // tag.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag(ConfirmDeleteDialogFragment.TAG))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, server.getVersionCount("\\Documents", "Plan.txt"));
    }

    /** Opens the footer's versions list once the server's versions arrived. */
    private static ListView expand(Activity preview) throws InterruptedException {
        PreviewFooterView footer = preview.findViewById(R.id.footer_view);
        ListView versions = footer.findViewById(R.id.versions_list);
        await(() -> versions.getAdapter() != null);
        footer.findViewById(R.id.info_panel).performClick();
        // Waits until the panel is open and every version has a laid-out child row, so callers can
        // click any position.
        await(() -> !footer.isCollapsed() && versions.getChildCount() == versions.getAdapter().getCount());
        return versions;
    }

    private static void choose(ListView versions, int position) {
        // A null convertView makes the adapter build a new row; the looper is drained after the
        // click so the work it posted runs before the caller continues.
        versions.getAdapter().getView(position, null, versions).performClick();
        ShadowLooper.idleMainLooper();
    }
}
