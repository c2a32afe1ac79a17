/*
 * Request body with one project identifier, which Jackson writes under the key "proj"; the
 * constructor and the setter store the value as given.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResendInvite {

	@JsonProperty("proj")
	private String project;

	public ResendInvite(String project) {
		this.project = project;
	}

	public String getProject()
	{
		return project;
	}

	public void setProject(String project)
	{
		this.project = project;
	}

}
