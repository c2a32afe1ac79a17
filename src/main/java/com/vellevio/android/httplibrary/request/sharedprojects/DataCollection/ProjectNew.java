/*
 * Request body for creating a project: a display name plus plain string lists of users and files,
 * where Project holds full objects instead. Keys are written in alphabetical order (dispname,
 * files, users), and null fields are left out.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonPropertyOrder (alphabetic = true)
@JacksonDataModel
public class ProjectNew
{
    @JsonProperty ("dispname")
    private String displayName;

    // A null list is omitted entirely, while an empty list is written as [].
    @JsonProperty ("users")
    private List<String> projectUserList;

    @JsonProperty ("files")
    private List<String> projectFiles;

    // Stores the given lists themselves, so later changes by the caller show up when the object is
    // serialized.
    public ProjectNew(String displayName, List<String> projectUserList, List<String> projectFiles)
    {
        this.displayName = displayName;
        this.projectUserList = projectUserList;
        this.projectFiles = projectFiles;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public List<String> getProjectFiles()
    {
        return projectFiles;
    }

    public List<String> getProjectUserList()
    {
        return projectUserList;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setProjectFiles(List<String> projectFiles)
    {
        this.projectFiles = projectFiles;
    }

    public void setProjectUserList(List<String> projectUserList)
    {
        this.projectUserList = projectUserList;
    }
}
