/*
 * Walks the preview's action-bar menu for a server file and checks what each action does. Some
 * actions are checked on the server, some by the activity or dialog they start, and some in the
 * browsing list. The @Before lets SharedProjectService bind by intent, alongside the
 * PreviewService binding set up in PreviewTestBase. Rename, export to PDF and delete lead back to
 * the browsing list, which follow picks up. A new preview is opened for each later action, and the
 * list's names are read after each one.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.DialogFragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.DialogViews;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;
import com.vellevio.workplace.core.browsing.share.attachment.ShareActivity;
import com.vellevio.workplace.core.browsing.share.publiclink.PublicLinkDialogFragment;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;
import com.vellevio.workplace.core.sharedprojects.NewSharedProjectDialogFragment;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewActionsTest extends PreviewTestBase {

    /**
     * The smart-filing and shared-project dialogs bind SharedProjectService beside the preview's
     * PreviewService; Robolectric also records each binding as a started service.
     */
    @Before
    public void bindSharedProjectServiceByIntent() {
        // The binder comes from a SharedProjectService built by deliver, and it is registered for
        // this exact intent and component, so a bind with the same intent gets it.
        Intent intent = new Intent(context, SharedProjectService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), deliver(SharedProjectService.class).onBind(null));
    }

    @Test
    public void menuActionsOfThePreviewReachTheServerAndTheBrowsingList() throws Exception {
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        PreviewActivity preview = preview(browsing, "notes.csv");

        action(preview, R.id.action_favorite);
        settle();
        // The server stores the favourite as a backslash-separated path from its root.
        assertEquals(List.of("\\Documents\\notes.csv"), server.getFavorites(USER));
        // Once the file is a favourite, the menu shows the unfavourite item.
        assertTrue(shadowOf(preview).getOptionsMenu().findItem(R.id.action_unfavorite).isVisible());

        action(preview, R.id.action_mail_and_share);
        // getNextStartedActivity consumes the recorded intent, so the next check sees only the
        // activity started by print.
        assertEquals(ShareActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        action(preview, R.id.action_print);
        assertEquals(PrintDialogActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        action(preview, R.id.action_create_link);
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag(PublicLinkDialogFragment.TAG));
        action(preview, R.id.action_start_shared_project);
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag(NewSharedProjectDialogFragment.TAG));
        action(preview, R.id.action_smartfile);
        // the quick target ("Quick download") copies: the server keeps the file
        dialog(preview, SmartfileDialogFragment.TAG).findViewById(R.id.quick_target).performClick();
        // Lets the copy to the device finish before both files are compared.
        settle();
        File onServer = new File(server.getRoot(), "Documents/notes.csv");
        assertTrue(onServer.isFile());
        // The local copy lands in the Downloads folder under the same name and must have the same
        // content as the server file.
        assertEquals(Files.readString(onServer.toPath()),
                Files.readString(new File(local, Environment.DIRECTORY_DOWNLOADS + "/notes.csv").toPath()));

        action(preview, R.id.action_rename);
        AlertDialog name = dialog(preview, EditTextDialogFragment.CLASS_NAME);
        // Types the new name into the rename dialog's input field and confirms it.
        DialogViews.input(name).setText("figures.csv");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        browsing = follow(preview);
        settle();
        // The names are passed as the failure message, so a failing run shows what the list held.
        assertTrue(names(browsing).toString(), names(browsing).contains("figures.csv"));

        // The earlier actions affected only notes.csv, so Welcome.txt is still listed and can be
        // previewed.
        preview = preview(browsing, "Welcome.txt");
        action(preview, R.id.action_export_to_pdf);
        browsing = follow(preview);
        settle();
        // Export writes a PDF of the same base name next to the original.
        assertTrue(names(browsing).toString(), names(browsing).contains("Welcome.pdf"));

        preview = preview(browsing, "Welcome.txt");
        action(preview, R.id.action_delete);
        // Confirms the delete in its dialog; without this step nothing would be removed.
        dialog(preview, ConfirmDeleteDialogFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        browsing = follow(preview);
        settle();
        assertFalse(names(browsing).toString(), names(browsing).contains("Welcome.txt"));
    }

    /** Chooses a shown item of the preview's action bar menu. */
    private static void action(Activity preview, int id) {
        // The visibility check fails the test when the item is hidden from the user, a condition
        // performIdentifierAction alone does not test.
        assertTrue(shadowOf(preview).getOptionsMenu().findItem(id).isVisible());
        shadowOf(preview).getOptionsMenu().performIdentifierAction(id, 0);
        // Runs the work the action posted, such as fragment commits, before the test looks for its
        // result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the dialog fragment by its tag and returns its AlertDialog. If no fragment has that
     * tag, the getDialog call throws NullPointerException.
     */
    private static AlertDialog dialog(PreviewActivity preview, String tag) {
        return (AlertDialog) ((DialogFragment) preview.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
