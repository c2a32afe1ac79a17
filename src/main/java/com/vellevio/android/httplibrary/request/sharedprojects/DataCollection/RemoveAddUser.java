/*
 * Request body that pairs a project id under "proj" with a list of user strings under "users"; it
 * has no class-level inclusion rules, so nulls follow the mapper's defaults.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RemoveAddUser
{
    @JsonProperty ("proj")
    private String projectGuid;

    @JsonProperty ("users")
    private List<String> users;

    public RemoveAddUser(String projectGuid, List<String> users)
    {
        this.projectGuid = projectGuid;
        // Keeps the caller's list itself rather than a copy.
        this.users = users;
    }

    public void setProjectGuid(String projectGuid)
    {
        this.projectGuid = projectGuid;
    }

    public String getProjectGuid()
    {
        return projectGuid;
    }

    public List<String> getUsers()
    {
        return users;
    }

    public void setUsers(List<String> users)
    {
        this.users = users;
    }
}
