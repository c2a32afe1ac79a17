/*
 * Drives the shared-project screens under Robolectric against the stub file server: a member
 * leaves a project that someone else owns, then the owner closes one project keeping a backup and
 * another discarding its files. Each step opens the manage screen from the project list, picks a
 * menu action, confirms a dialog, moves on with follow and waits for the list rows to change.
 * close and dialog wrap the close menu action and the lookup of a dialog fragment by its tag.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class LeaveAndCloseSharedProjectTest extends SharedProjectsTestBase {

    @Test
    public void aMemberLeavesAndTheOwnerClosesWithBackupOrDiscardingTheFiles() throws Exception {
        // Beta is owned by COLLEAGUE, and adding USER's address as a member is what makes it show
        // in USER's list, so the list starts with Alpha, Beta and Gamma.
        server.createProject(COLLEAGUE, "Beta", false).addMember(USER + "@example.com", 1);
        StubFileServer.Project alpha = server.createProject(USER, "Alpha", false);
        StubFileServer.Project gamma = server.createProject(USER, "Gamma", false);
        Files.writeString(new File(alpha.getDir(), "minutes.txt").toPath(), "kept");
        Files.writeString(new File(gamma.getDir(), "scratch.txt").toPath(), "dropped");
        Activity browsing = projects();

        Activity manage = manage(browsing, "Beta");
        shadowOf(manage).getOptionsMenu().performIdentifierAction(R.id.action_sp_manage_leave_project, 0);
        ((AlertDialog) dialog(manage, LeaveSharedProjectDialogFragment.TAG)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(manage);
        // Robolectric does not stop the list below the manage screen, so it is not reloaded on return: a pull reloads it.
        refresh(browsing);
        await(() -> rows(browsing).size() == 2);
        // Once Beta is gone, each remaining project has only its owner, hence "1 member".
        assertEquals(List.of("Alpha, 1 member", "Gamma, 1 member"), rows(browsing));

        // The delete runs on the server as a job: the client polls its state until it is done.
        server.setAsyncJobs(true);
        // Backup close: the file written into Alpha earlier must still be readable under the
        // server root at Alpha/minutes.txt after the row has gone.
        close(manage(browsing, "Alpha"), R.id.b_sp_dlg_delete_project_close_and_backup);
        await(() -> rows(browsing).size() == 1);
        assertEquals("kept", Files.readString(new File(server.getRoot(), "Alpha/minutes.txt").toPath()));

        // Synchronous jobs for the discard close, so both ways the server runs a delete are
        // covered.
        server.setAsyncJobs(false);
        close(manage(browsing, "Gamma"), R.id.b_sp_dlg_delete_project_close_and_discard);
        await(() -> rows(browsing).isEmpty());
        // Discarding removes the project's directory and marks the stub project deleted.
        assertFalse(gamma.getDir().exists());
        assertTrue(gamma.deleted);
    }

    /**
     * Opens the close dialog from the menu, clicks the given button in it, waits until the manage
     * screen is finishing and only then calls follow.
     */
    private void close(Activity manage, int button) throws Exception {
        shadowOf(manage).getOptionsMenu().performIdentifierAction(R.id.action_sp_manage_close_project, 0);
        dialog(manage, CloseSharedProjectDialogFragment.TAG).findViewById(button).performClick();
        // Clicking only starts the close; waiting for the screen to finish keeps follow from
        // running while the manage screen is still open.
        await(() -> manage.isFinishing());
        follow(manage);
    }

    /**
     * Waits until the dialog fragment with that tag has been added, then returns its Dialog;
     * callers cast it or look up views in it.
     */
    private static android.app.Dialog dialog(Activity activity, String tag) throws InterruptedException {
        await(() -> fragment(activity, tag) != null);
        return fragment(activity, tag).getDialog();
    }
}
