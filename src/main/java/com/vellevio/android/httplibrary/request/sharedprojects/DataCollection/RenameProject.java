/*
 * Request body with a project identifier and a new display name, which Jackson writes under the
 * keys "proj" and "dispname"; the setters let a caller change either value after construction.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RenameProject
{
	@JsonProperty("proj")
	private String project;

	@JsonProperty("dispname")
	private String displayName;

	public RenameProject(String project, String displayName) {
		this.project = project;
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getProject()
	{
		return project;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setProject(String project)
	{
		this.project = project;
	}
}
