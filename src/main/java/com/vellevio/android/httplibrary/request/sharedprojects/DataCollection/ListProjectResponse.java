/*
 * Holds the projects listed by the server; fromJson parses a JSON array of project objects, and
 * DummyData builds a one-project instance directly.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class ListProjectResponse
{
    private List<Project> projects;

    public ListProjectResponse(List<Project> projects)
    {
        this.projects = projects;
    }

    public List<Project> getProjects()
    {
        return projects;
    }

    public static ListProjectResponse fromJson(String json) throws IOException
    {
        final ObjectMapper objectMapper = JsonUtils.getMapper();
        // The collection type carries the element class that erasure hides; an empty array gives
        // an empty list.
        List<Project> projectList = objectMapper.readValue(json, objectMapper.getTypeFactory()
                .constructCollectionType(List.class, Project.class));
        return new ListProjectResponse(projectList);
    }
}
