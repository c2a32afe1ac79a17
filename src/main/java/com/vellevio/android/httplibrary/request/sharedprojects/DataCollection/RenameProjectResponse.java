/*
 * Parses a response body into one Project object through the JsonUtils mapper and wraps it; input
 * that does not map to Project makes parse throw IOException.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import java.io.IOException;

import com.vellevio.android.httplibrary.json.JsonUtils;

public class RenameProjectResponse
{

	private Project project;

	public RenameProjectResponse(Project project)
	{

		this.project = project;
	}

	public static RenameProjectResponse parse(String r) throws IOException {
			Project project = JsonUtils.getMapper().readValue(r, Project.class);
			return new RenameProjectResponse(project);
	}
}
