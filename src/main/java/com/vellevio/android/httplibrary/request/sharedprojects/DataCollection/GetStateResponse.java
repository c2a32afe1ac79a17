package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class GetStateResponse
{
    private ProjectGetState projectGetState;

    public GetStateResponse(ProjectGetState projectGetState)
    {
        this.projectGetState = projectGetState;
    }

    public ProjectGetState getProjectGetState()
    {
        return projectGetState;
    }

    /**
     * Expects the single {"proj","state"} object that ops/getstate answers. Malformed input throws
     * IOException.
     */
    public static GetStateResponse fromJson(String json) throws IOException
    {
        final ObjectMapper objectMapper = JsonUtils.getMapper();
        ProjectGetState projectGetState = objectMapper.readValue(json, ProjectGetState.class);
        return new GetStateResponse(projectGetState);
    }
}
