/*
 * Drives the manage screen of a shared project that the user owns and that has two added members.
 * It resends invitations and waits for the mail to one member, then enters edit mode twice. The
 * first edit renames the project and removes a member but is cancelled at the save question, so
 * the name and members stay as they were. The second edit renames the project, removes the other
 * member and is saved, so the server project, the screen title and the member rows all change.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ActionModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class EditSharedProjectTest extends SharedProjectsTestBase {

    @Test
    public void resendsInvitationsRenamesAndRemovesMembersOnSaveAndNotOnCancel() throws Exception {
        StubFileServer.Project alpha = server.createProject(USER, "Alpha", false);
        alpha.addMember(COLLEAGUE + "@example.com", 0);
        alpha.addMember("guest@example.org", 2);
        Activity manage = manage(projects(), "Alpha");

        shadowOf(manage).getOptionsMenu().performIdentifierAction(R.id.action_sp_manage_resend_invitation, 0);
        answer(manage, ResendInvitationDialogFragment.TAG, DialogInterface.BUTTON_POSITIVE);
        await(() -> server.getMails().stream().anyMatch(m -> m.to.equals("guest@example.org")));

        assertEquals("Edit", String.valueOf(shadowOf(manage).getOptionsMenu().findItem(R.id.action_sp_manage_start_edit_mode).getTitle()));
        edit(manage, "Renamed", "guest@example.org");
        answer(manage, SaveSharedProjectChangesDialogFragment.TAG, DialogInterface.BUTTON_NEGATIVE);
        // Three rows remain, so the cancelled removal kept every member.
        assertEquals(3, members(manage).size());
        assertEquals("Alpha", text(manage, R.id.tv_sp_project_list_item_project_name));

        edit(manage, "Alpha 2025", COLLEAGUE + "@example.com");
        answer(manage, SaveSharedProjectChangesDialogFragment.TAG, DialogInterface.BUTTON_POSITIVE);
        // Saving is asynchronous, so the server project is awaited for both the new name and the
        // smaller member list.
        await(() -> alpha.name.equals("Alpha 2025") && alpha.getMembers().size() == 2);
        assertEquals(List.of("demo@example.com", "guest@example.org"), alpha.getMembers());
        assertEquals("Alpha 2025", manage.getActionBar().getTitle());
        assertEquals(List.of("demo@example.com, Administrator", "guest@example.org, Invited"), members(manage));
    }

    /** Enters edit mode, types a new name, removes a member through its shown remove area and chooses save. */
    private static void edit(Activity manage, String name, String removed) {
        shadowOf(manage).getOptionsMenu().performIdentifierAction(R.id.action_sp_manage_start_edit_mode, 0);
        members(manage);
        ((EditText) manage.findViewById(R.id.et_sp_project_list_item_project_name)).setText(name);
        RecyclerView list = manage.findViewById(R.id.rv_project_member_list);
        // Only rows laid out as children are searched, and rows without an email view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.tv_sp_member_list_item_member_email) != null && removed.equals(text(row, R.id.tv_sp_member_list_item_member_email))) {
                View remove = row.findViewById(R.id.rl_sp_member_list_item_remove);
                // The remove area must be visible in edit mode before it is clicked.
                assertTrue(removed + " offers no remove area", remove.isShown());
                remove.performClick();
            }
        }
        // Save lives in the action mode's menu, which is reached through the manage fragment's
        // private actionModeManager and its actionMode field.
        ActionModeManager manager = ReflectionHelpers.getField(((FragmentActivity) manage).getSupportFragmentManager()
                .findFragmentByTag(ManageSharedProjectFragment.TAG), "actionModeManager");
        ((ActionMode) ReflectionHelpers.getField(manager, "actionMode")).getMenu().performIdentifierAction(R.id.action_sp_manage_save, 0);
    }

    /**
     * Waits for the dialog behind the tag to exist, clicks the button, then waits until the
     * fragment is gone so the next step sees the dialog closed.
     */
    private static void answer(Activity manage, String tag, int button) throws InterruptedException {
        await(() -> fragment(manage, tag) != null && fragment(manage, tag).getDialog() != null);
        ((AlertDialog) fragment(manage, tag).getDialog()).getButton(button).performClick();
        await(() -> fragment(manage, tag) == null);
    }

    /**
     * Searches within the activity's content view by passing it to the View-based text overload.
     */
    private static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }
}
