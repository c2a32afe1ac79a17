/*
 * Creates shared projects in three ways through the UI and checks each one on screen or on the
 * stub server: from the start-project view of the empty project list, from a file selected in the
 * remote Documents folder, and from a file written to the device folder. Each way opens the
 * new-project dialog, where a name is typed and start is pressed.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateSharedProjectTest extends SharedProjectsTestBase {

    @Test
    public void createsProjectsFromTheTutorialAndFromSelectedServerAndDeviceFiles() throws Exception {
        Activity browsing = projects();
        browsing.findViewById(R.id.view_start_project).performClick();
        Dialog dialog = newProjectDialog(browsing);
        ((EditText) dialog.findViewById(R.id.et_name_new_shared_project)).setText("   ");
        // A name of only spaces leaves start disabled.
        assertFalse(dialog.findViewById(R.id.sp_dlg_new_project_button_start).isEnabled());
        start(dialog, "Plans");
        // Creation is asynchronous, so the list is awaited before its rows are compared.
        await(() -> rows(browsing).size() == 1);
        assertEquals(List.of("Plans, 1 member"), rows(browsing));

        browsing.findViewById(R.id.remote).performClick();
        settle();
        open(browsing, "Documents");
        BrowsingScreen.longPress(browsing, "Welcome.txt");
        BrowsingScreen.contextAction(browsing, R.id.action_start_shared_project);
        start(newProjectDialog(browsing), "Selection");
        await(() -> context.getString(R.string.sp_project_create_success, "Selection").equals(toast()));
        // The selected file is copied into the new project's folder on the server.
        assertTrue(new File(serverProject("Selection").getDir(), "Welcome.txt").isFile());

        Files.writeString(new File(local, "device-note.txt").toPath(), "from the device");
        browsing.findViewById(R.id.local).performClick();
        settle();
        BrowsingScreen.longPress(browsing, "device-note.txt");
        BrowsingScreen.contextAction(browsing, R.id.action_start_shared_project);
        start(newProjectDialog(browsing), "From device");
        // serverProject is null until the project exists, so it is checked before getDir is
        // called.
        await(() -> serverProject("From device") != null
                && new File(serverProject("From device").getDir(), "device-note.txt").isFile());
    }

    /**
     * Waits for the dialog fragment to be attached before reading its dialog, since it appears
     * after the click or context action.
     */
    private static Dialog newProjectDialog(Activity browsing) throws InterruptedException {
        await(() -> fragment(browsing, NewSharedProjectDialogFragment.TAG) != null);
        return fragment(browsing, NewSharedProjectDialogFragment.TAG).getDialog();
    }

    private static void start(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.et_name_new_shared_project)).setText(name);
        dialog.findViewById(R.id.sp_dlg_new_project_button_start).performClick();
    }

}
