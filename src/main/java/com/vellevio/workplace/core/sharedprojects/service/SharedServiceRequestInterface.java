/*
 * Declares shared-project operations: listing, fetching, creating, renaming and deleting projects,
 * and adding or removing users. Each method takes a session id as its last argument.
 */
package com.vellevio.workplace.core.sharedprojects.service;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectFile;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectUser;

import java.util.List;

public interface SharedServiceRequestInterface {

    void getProjectList(int sessionId);

    void getSingleProject(String projectId, int sessionId);

    void addUser(String projectId, List<String> userIdListForProject, int sessionId);

    /**
     * Unlike the other methods, users and files here are ProjectUser and ProjectFile lists, not id
     * strings.
     */
    void createProject(String projectName, List<ProjectUser> users, List<ProjectFile> files, int sessionId);

    void deleteProject(String projectId, boolean removeFiles, int sessionId);

    void renameProject(String projectId, String newName, int sessionId);

    void removeUser(String projectId, List<String> userIdListForProject, int sessionId);
}
