/*
 * Pairs a project id ("proj") with an integer state ("state") for Jackson; the no-argument
 * constructor lets Jackson create it from JSON, and the two-argument one builds it in code.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties (ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonPropertyOrder (alphabetic = true)
public class ProjectGetState
{
    public ProjectGetState()
    {
    }

    @JsonProperty ("proj")
    private String projectGuid;

    // A missing "state" reads as 0, and as a primitive it is always written.
    @JsonProperty ("state")
    private int state;

    public String getProjectGuid()
    {
        return projectGuid;
    }

    public int getState()
    {
        return state;
    }

    public ProjectGetState(String projectGuid, int state)
    {
        this.projectGuid = projectGuid;
        this.state = state;
    }

    public void setProjectGuid(String projectGuid)
    {
        this.projectGuid = projectGuid;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
