/*
 * Checks the shared project list. With no project of the user's own it shows a three-page
 * tutorial, and a project that belongs only to someone else stays hidden. Once the user owns or
 * belongs to projects they are listed with their member counts, a pull to refresh picks up a new
 * one, and the search box filters the rows. Row texts come from the base class's rows helper as
 * name, then member info.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class SharedProjectListTest extends SharedProjectsTestBase {

    @Test
    public void listsTheUsersProjectsFiltersThemAndShowsTheTutorialWithoutOne() throws Exception {
        // Owned by the colleague, with USER not a member, so it never appears in USER's list.
        server.createProject(COLLEAGUE, "Elsewhere", false);
        Activity browsing = projects();
        ViewPager tutorial = browsing.findViewById(R.id.tutorial_viewpager);
        // Each of the three tutorial pages is created inside a scratch parent and must show a
        // message.
        assertEquals(3, tutorial.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            assertFalse(message((View) tutorial.getAdapter().instantiateItem(new FrameLayout(context), page)).isEmpty());
        }

        server.createProject(USER, "Alpha", false).addMember(COLLEAGUE + "@example.com", 1);
        server.createProject(COLLEAGUE, "beta", false).addMember(USER + "@example.com", 1);
        // Clicking the drawer entry again reloads the list, now with the two new projects.
        browsing.findViewById(R.id.shared_projects).performClick();
        await(() -> rows(browsing).size() == 2);
        assertEquals(List.of("Alpha, 2 members", "beta, 2 members"), rows(browsing));

        StubFileServer.Project gamma = server.createProject(USER, "Gamma", false);
        refresh(browsing);
        await(() -> rows(browsing).size() == 3);
        // The newly created Gamma comes third, with only its owner as member.
        assertEquals("Gamma, 1 member", rows(browsing).get(2));

        MenuItem search = shadowOf(browsing).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // The filter ignores case: "A" matches all three names, since each contains an a, while
        // "alp" matches Alpha only.
        searchView.setQuery("A", false);
        assertEquals(List.of("Alpha, 2 members", "beta, 2 members", "Gamma, 1 member"), rows(browsing));
        searchView.setQuery("alp", false);
        assertEquals(List.of("Alpha, 2 members"), rows(browsing));
        searchView.setQuery("xyz", false);
        assertEquals(List.of(), rows(browsing));
        // The no-match row only.
        RecyclerView list = browsing.findViewById(R.id.rv_project_list);
        // rows skips the no-match row because it has no project-name view, so the empty result is
        // checked through the list's raw child count.
        assertEquals(1, list.getChildCount());
        assertEquals("No project matches your search.", message(list.getChildAt(0)));
    }
}
