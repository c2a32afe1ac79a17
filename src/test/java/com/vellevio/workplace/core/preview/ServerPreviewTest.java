/*
 * Checks the server-rendered preview of a paged text file and the fallback screen for an unknown
 * type. Pages.txt holds three pages split by form feeds, and the server is set with
 * setPagesRendering(2) before logging on. The test waits for the total of three pages, then opens
 * the go-to-page dialog: page 4 is refused and page 3 is shown. tool.bin must land on the
 * cannot-preview screen with the document view hidden.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.preview.dialog.GoToPageDialogFragment;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerPreviewTest extends PreviewTestBase {

    @Test
    public void pagesShowOneByOneGoToPageRefusesOutOfRangeAndUnknownTypesCannotBePreviewed() throws Exception {
        // The form feeds split the text into "One", "Two" and "Three\n", three pages.
        Files.writeString(new File(server.getRoot(), "Documents/Pages.txt").toPath(), "One\fTwo\fThree\n");
        Files.writeString(new File(server.getRoot(), "Documents/tool.bin").toPath(), "binary");
        server.setPagesRendering(2);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");

        PreviewActivity preview = preview(browsing, "Pages.txt");
        // The total comes from the server, so the test waits until it reads 3.
        await(() -> text(preview, R.id.total_pages_number).equals("3"));
        assertEquals("1", text(preview, R.id.current_page_number));
        // The first page must already be rendered, not a placeholder.
        assertTrue(page(preview, 0) instanceof DefaultDocumentPage);

        preview.findViewById(R.id.page_number_view_container).performClick();
        // Runs the posted work so the go-to-page dialog fragment is committed and can be found by
        // its tag.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) preview.getSupportFragmentManager()
                .findFragmentByTag(GoToPageDialogFragment.className)).getDialog();
        EditText field = dialog.findViewById(R.id.page_field);
        field.setText("4");
        // 4 is beyond the three pages, so the confirm button stays disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Positions count from 0, so position 2 holds page 3.
        await(() -> text(preview, R.id.current_page_number).equals("3") && page(preview, 2) instanceof DefaultDocumentPage);

        preview.onBackPressed();
        // follow returns to the browsing list, which still shows Documents.
        follow(preview);
        PreviewActivity unknown = preview(browsing, "tool.bin");
        assertTrue(unknown.findViewById(R.id.rl_cannot_previewed).isShown());
        assertEquals("This file cannot be previewed. Tap to open it in another app.", message(unknown.findViewById(R.id.rl_cannot_previewed)));
        // With no preview possible, the document view stays hidden.
        assertFalse(unknown.findViewById(R.id.document_view).isShown());
    }

    /**
     * Reads the text of the TextView with this id in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
