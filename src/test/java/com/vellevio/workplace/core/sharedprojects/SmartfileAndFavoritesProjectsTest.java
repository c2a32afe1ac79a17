/*
 * Checks two places where shared projects appear outside their own list. The smart filing dialog
 * has a shared project pane in its location picker and copies a long-pressed file into the project
 * chosen there. A file marked as favorite inside a project shows in the favorites list, with the
 * project named in its parent text. Both tests start from a project that the colleague owns with
 * USER as a member.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class SmartfileAndFavoritesProjectsTest extends SharedProjectsTestBase {

    @Test
    public void theSmartFilingDialogCopiesIntoAProjectChosenFromItsSharedProjectPane() throws Exception {
        StubFileServer.Project beta = server.createProject(COLLEAGUE, "Beta", false);
        beta.addMember(USER + "@example.com", 1);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        BrowsingScreen.longPress(browsing, "Welcome.txt");
        AlertDialog smartfile = smartfile(browsing);
        // Browse switches the dialog to choosing a location; the shared project pane then loads
        // its list while the test waits.
        smartfile.findViewById(R.id.browse).performClick();
        settle();
        smartfile.findViewById(R.id.tv_flp_select_location_shared_project).performClick();
        RecyclerView projects = smartfile.findViewById(R.id.rv_shared_project_list);
        // A RecyclerView creates its rows only during layout, so each check measures and lays it
        // out at a fixed 1080 by 2000 before counting the rows.
        await(() -> {
            projects.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            projects.layout(0, 0, 1080, 2000);
            return projects.getChildCount() == 1;
        });
        // Only Beta is listed, since USER has no project of their own here.
        assertEquals("Beta", text(projects.getChildAt(0), R.id.tv_sp_project_list_item_project_name));

        projects.getChildAt(0).findViewById(R.id.rl_project_column).performClick();
        settle();
        // Copy is clicked once the project is chosen; the test then waits for the file in the
        // project's directory and compares its content with the original in Documents.
        smartfile.findViewById(R.id.button_copy).performClick();
        settle();
        await(() -> new File(beta.getDir(), "Welcome.txt").isFile());
        assertEquals(Files.readString(new File(server.getRoot(), "Documents/Welcome.txt").toPath()),
                Files.readString(new File(beta.getDir(), "Welcome.txt").toPath()));
    }

    @Test
    public void aFavoriteInAProjectNamesTheProject() throws Exception {
        StubFileServer.Project beta = server.createProject(COLLEAGUE, "Beta", false);
        beta.addMember(USER + "@example.com", 1);
        Files.writeString(new File(beta.getDir(), "plan.txt").toPath(), "plan");
        Activity browsing = projects();
        project(browsing, "Beta").findViewById(R.id.rl_project_column).performClick();
        settle();
        // The favorite view in the file's row marks plan.txt as a favorite.
        row(browsing, "plan.txt").findViewById(R.id.favorite).performClick();
        settle();

        browsing.findViewById(R.id.favorites).performClick();
        settle();
        ListView list = browsing.findViewById(R.id.list);
        // getView is called with no view to reuse, so each check builds a fresh row from the
        // adapter; its parent text must name the project Beta.
        await(() -> list.getCount() == 1 && text(list.getAdapter().getView(0, null, list), R.id.parent).contains("Beta"));
        assertEquals("plan.txt", text(list.getAdapter().getView(0, null, list), R.id.name));
    }
}
