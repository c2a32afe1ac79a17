/*
 * Wraps the project the server returns after a create call; fromJson parses a single JSON project
 * object with the shared mapper, and the constructor just stores it.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class CreateProjectResponse
{
    private Project project;

    public CreateProjectResponse(Project project)
    {
        this.project = project;
    }

    public Project getProject()
    {
        return project;
    }

    public static CreateProjectResponse fromJson(String json) throws IOException
    {
        final ObjectMapper objectMapper = JsonUtils.getMapper();
        // Malformed JSON throws IOException to the caller.
        Project project = objectMapper.readValue(json, Project.class);
        return new CreateProjectResponse(project);
    }
}
