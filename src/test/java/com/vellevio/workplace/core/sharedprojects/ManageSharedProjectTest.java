/*
 * Checks the manage screen of a shared project: its title, subtitle and member rows, and inviting
 * several comma-separated addresses at once. The first test makes the stub server refuse external
 * invites for the owner and expects a toast naming the refused address while the other addresses
 * are added or skipped. The second starts with a project on the proxy and expects a move dialog,
 * after which the external address is added as well. Both open the screen through the base class
 * helpers and wait on the member rows, which the screen reloads after an invite.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class ManageSharedProjectTest extends SharedProjectsTestBase {

    @Test
    public void showsTheProjectAndItsMembersAndInvitesSeveralAddresses() throws Exception {
        StubFileServer.Project alpha = server.createProject(USER, "Alpha", false);
        // The second argument 2 shows up as "Invited" in the member rows checked below, next to
        // the owner shown as "Administrator".
        alpha.addMember("guest@example.org", 2);
        Activity browsing = projects();
        Activity manage = manage(browsing, "Alpha");
        assertEquals("Alpha", manage.getActionBar().getTitle());
        assertEquals(context.getString(R.string.sp_actionbar_subtitle_manage_project), manage.getActionBar().getSubtitle());
        assertEquals("Alpha", ((TextView) manage.findViewById(R.id.tv_sp_project_list_item_project_name)).getText().toString());
        assertEquals(List.of("demo@example.com, Administrator", "guest@example.org, Invited"), members(manage));

        // The owner may not invite externals: that address fails, the one already in the project is skipped.
        server.setOpsAllowed(USER, true, false);
        // Opens the add-member view; its e-mail field is created later, so the test waits for it
        // before typing.
        manage.findViewById(R.id.view_add_member).performClick();
        await(() -> manage.findViewById(R.id.et_fragment_add_member_to_project_email) != null);
        ((EditText) manage.findViewById(R.id.et_fragment_add_member_to_project_email))
                .setText("guest@example.org, colleague@example.com, stranger@example.net");
        // The invite action is in the options menu while the add-member view is shown.
        assertEquals("Invite", String.valueOf(shadowOf(manage).getOptionsMenu().findItem(R.id.action_sp_add_member_to_project_invite).getTitle()));
        shadowOf(manage).getOptionsMenu().performIdentifierAction(R.id.action_sp_add_member_to_project_invite, 0);
        // The expected toast text is built from the same string resource with the refused address
        // as its argument.
        await(() -> context.getString(R.string.sp_error_add_member_failed_external_projects_not_allowed, "stranger@example.net").equals(toast()));
        // On the server: the owner, the guest only once, and the newly added colleague; the
        // refused stranger is absent.
        assertEquals(List.of("demo@example.com", "guest@example.org", "colleague@example.com"), alpha.getMembers());
        // The screen reloads its member rows after the invite, so the count is awaited before the
        // new row is checked.
        await(() -> members(manage).size() == 3);
        assertTrue(members(manage).contains("colleague@example.com, Member"));
    }

    @Test
    public void anExternalAddressFirstMovesTheProjectOffTheProxy() throws Exception {
        // The third argument true puts the project on the proxy, which the proxy flag reports
        // until the move is done.
        StubFileServer.Project onProxy = server.createProject(USER, "On proxy", true);
        // Async jobs make the move a job on the server whose state the client polls.
        server.setAsyncJobs(true);
        Activity manage = manage(projects(), "On proxy");
        manage.findViewById(R.id.view_add_member).performClick();
        await(() -> manage.findViewById(R.id.et_fragment_add_member_to_project_email) != null);
        ((EditText) manage.findViewById(R.id.et_fragment_add_member_to_project_email)).setText("colleague@example.com, guest@example.org");
        shadowOf(manage).getOptionsMenu().performIdentifierAction(R.id.action_sp_add_member_to_project_invite, 0);

        await(() -> fragment(manage, MoveProjectDialogFragment.TAG) != null);
        ((AlertDialog) fragment(manage, MoveProjectDialogFragment.TAG).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The guest is added only after the confirmed move has finished and the project is off the
        // proxy.
        await(() -> onProxy.getMembers().contains("guest@example.org"));
        assertFalse(onProxy.proxy);
        assertEquals(List.of("demo@example.com", "colleague@example.com", "guest@example.org"), onProxy.getMembers());
        await(() -> members(manage).size() == 3);
    }
}
