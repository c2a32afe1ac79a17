/*
 * Request body carrying only a project id under the JSON key "proj"; with no setter, the id is
 * fixed at construction.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RemoveMyself
{
    @JsonProperty ("proj")
    private String projectGuid;

    public RemoveMyself(String projectGuid)
    {
        this.projectGuid = projectGuid;
    }

    public String getProjectGuid()
    {
        return projectGuid;
    }
}
