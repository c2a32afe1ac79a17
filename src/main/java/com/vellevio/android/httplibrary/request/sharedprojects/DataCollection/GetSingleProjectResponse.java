/*
 * Wraps one project fetched from the server; fromJson reads a single JSON project object with the
 * shared mapper, and DummyData also builds instances directly through the public constructor.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class GetSingleProjectResponse
{
    private Project project;

    public GetSingleProjectResponse(Project project)
    {
        this.project = project;
    }

    public Project getProject()
    {
        return project;
    }

    public static GetSingleProjectResponse fromJson(String json) throws IOException
    {
        final ObjectMapper objectMapper = JsonUtils.getMapper();
        // Unknown keys in the object are ignored through Project's own annotation.
        Project project = objectMapper.readValue(json, Project.class);
        return new GetSingleProjectResponse(project);
    }
}
