/*
 * Request body that carries a project id under "proj" and an integer under "force". It has no
 * class-level Jackson annotations, so null handling and property order follow the mapper's
 * defaults.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MoveProjectBack
{
    @JsonProperty ("proj")
    private String projectGuid;

    @JsonProperty ("force")
    private int force;

    public MoveProjectBack(String projectGuid, int force)
    {
        this.projectGuid = projectGuid;
        this.force = force;
    }

    public void setProjectGuid(String projectGuid)
    {
        this.projectGuid = projectGuid;
    }

    public String getProjectGuid()
    {
        return projectGuid;
    }

    public int getForce()
    {
        return force;
    }

    public void setForce(int force)
    {
        this.force = force;
    }
}
