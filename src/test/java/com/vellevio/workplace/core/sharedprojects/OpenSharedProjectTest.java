/*
 * Opens a project shared with the user from the shared project list and checks that the browsing
 * screen then shows the project's name as its title and its files and folders, and that a folder
 * inside it opens too.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class OpenSharedProjectTest extends SharedProjectsTestBase {

    @Test
    public void listsTheProjectsFilesInTheBrowsingScreen() throws Exception {
        StubFileServer.Project beta = server.createProject(COLLEAGUE, "Beta", false);
        beta.addMember(USER + "@example.com", 1);
        new File(beta.getDir(), "Drafts").mkdirs();
        Files.writeString(new File(beta.getDir(), "Drafts/draft.txt").toPath(), "draft");
        Files.writeString(new File(beta.getDir(), "plan.txt").toPath(), "plan");
        Activity browsing = projects();

        // Tapping the row's project column opens the project; settle lets the browsing screen load
        // the listing.
        project(browsing, "Beta").findViewById(R.id.rl_project_column).performClick();
        settle();
        assertEquals("Beta", browsing.getActionBar().getTitle());
        // The folder Drafts and the file plan.txt, in the order the screen shows them.
        assertEquals(List.of("Drafts", "plan.txt"), names(browsing));
        open(browsing, "Drafts");
        assertEquals(List.of("draft.txt"), names(browsing));
    }
}
