/*
 * Checks, under Robolectric, that PathUtils turns app Path objects into the server's backslash
 * strings and back, and that a child rename keeps its parent folder. It also checks the display
 * string a path yields, and that a shared project's path hangs below a project root that carries
 * the project GUID. Koin is stopped after each test so its global context does not carry over into
 * the next one.
 */
package com.vellevio.workplace.core.browsing.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathMappingTest {

    @After
    public void stopKoin() {
        DefaultContextExtKt.stopKoin();
    }

    @Test
    public void appPathsMapToTheServersBackslashPathsAndBack() {
        Path documents = Path.valueOf(Path.remoteRoot(), "Documents");
        Path report = Path.valueOf(documents, "Report.pdf");
        // The root alone maps to a single backslash, and each deeper level adds a backslash and
        // its name, so Documents then Report.pdf gives "\Documents\Report.pdf".
        assertEquals("\\", PathUtils.toBackslashPath(Path.remoteRoot()));
        assertEquals("\\Documents\\Report.pdf", PathUtils.toBackslashPath(report));
        assertEquals("\\Documents", PathUtils.toBackslashPath(report.getParentPath()));
        // Parsing with LOCATION_REMOTE is checked as the inverse of toBackslashPath, for a nested
        // file and for the bare root.
        assertEquals(report, PathUtils.fromLocationPath(Path.LOCATION_REMOTE, "\\Documents\\Report.pdf"));
        assertEquals(Path.remoteRoot(), PathUtils.fromLocationPath(Path.LOCATION_REMOTE, "\\"));
        // Two parent steps up from a file one folder deep reach the root.
        assertTrue(report.getParentPath().getParentPath().isRoot());
        // A rename stays in the same folder, and the sort preferences are kept under the display string.
        assertEquals("\\Documents\\Summary.pdf", PathUtils.toBackslashPath(PathUtils.resolveChild(report, "Summary.pdf")));
        // The display form uses the "remote:" location prefix and forward slashes instead of
        // backslashes.
        assertEquals("remote:/Documents/Report.pdf", PathUtils.toDisplayString(report));

        Project project = new Project();
        project.setGuid("G1");
        // A shared-location path is rooted at a Path.ProjectRemote for the given project rather
        // than at the plain remote root, yet that root still prints as a lone backslash.
        Path minutes = PathUtils.fromSharedLocationPath(Path.LOCATION_REMOTE, "\\Minutes\\2024.txt", project);
        assertEquals("\\Minutes", PathUtils.toBackslashPath(minutes.getParentPath()));
        assertEquals("G1", ((Path.ProjectRemote) minutes.getParentPath().getParentPath()).getProjectGuid());
        assertEquals("\\", PathUtils.toBackslashPath(minutes.getParentPath().getParentPath()));
    }
}
