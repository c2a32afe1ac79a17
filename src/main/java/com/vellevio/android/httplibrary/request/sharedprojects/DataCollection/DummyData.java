/*
 * Builds fixed sample data in memory without any request. createDummyProject assembles one project
 * with twelve members, and createDummyList takes that project out of a fresh
 * GetSingleProjectResponse and wraps it in a one-element ListProjectResponse. Every call creates
 * new objects, so results from separate calls share nothing.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import java.util.ArrayList;
import java.util.List;

public class DummyData
{
    public static ListProjectResponse createDummyList()
    {
        List<Project> mProjectList = new ArrayList<>();
        // Each list call builds a new project, so its created timestamp can differ from earlier
        // calls.
        mProjectList.add(createDummyProject().getProject());
        return new ListProjectResponse(mProjectList);
    }

    public static GetSingleProjectResponse createDummyProject()
    {
        // The project flags stay 0, so currentUserIsOwner and every in-progress check return
        // false, and the file list stays at its empty default.
        Project project = new Project();
        project.setDisplayName("Dummy Project");
        project.setGuid("dummy-project-guid-1");

        ProjectUser user1 = new ProjectUser();
        user1.setEmail("tester02@dev.example");
        user1.setFlags(ProjectUser.STATUS_CONFIRMED);

        ProjectUser user2 = new ProjectUser();
        user2.setEmail("tester05@dev.example");
        user2.setFlags(ProjectUser.STATUS_PENDING);

        ProjectUser user3 = new ProjectUser();
        user3.setEmail("a@foo.com");
        user3.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user4 = new ProjectUser();
        user4.setEmail("b@foo.com");
        user4.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user5 = new ProjectUser();
        user5.setEmail("c@foo.com");
        user5.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user14 = new ProjectUser();
        user14.setEmail("f@foo.com");
        user14.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user15 = new ProjectUser();
        user15.setEmail("g@foo.com");
        user15.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user16 = new ProjectUser();
        user16.setEmail("h@foo.com");
        user16.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user17 = new ProjectUser();
        user17.setEmail("e@foo.com");
        user17.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user18 = new ProjectUser();
        user18.setEmail("d@foo.com");
        user18.setFlags(ProjectUser.STATUS_INVITED);

        ProjectUser user6 = new ProjectUser();
        user6.setEmail("tester03@dev.example");
        user6.setFlags(ProjectUser.STATUS_PENDING);

        ProjectUser user9 = new ProjectUser();
        user9.setEmail("tester10@dev.example");
        user9.setFlags(ProjectUser.STATUS_CONFIRMED);

        // Members keep this insertion order and are not sorted by email. The list holds 2
        // confirmed, 2 pending and 8 invited users, and getConfirmedMemberList returns 4 of them
        // because pending shares the value 0 with unset.
        List<ProjectUser> users = new ArrayList<>();
        users.add(user1);
        users.add(user2);
        users.add(user3);
        users.add(user4);
        users.add(user5);
        users.add(user14);
        users.add(user15);
        users.add(user16);
        users.add(user17);
        users.add(user18);
        users.add(user6);
        users.add(user9);

        project.setProjectUserList(users);

        // Stamped with the current clock time in milliseconds when the method runs.
        project.setCreatedAtTimestamp(System.currentTimeMillis());

        return new GetSingleProjectResponse(project);
    }
}
