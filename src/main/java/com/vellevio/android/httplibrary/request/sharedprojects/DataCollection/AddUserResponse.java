/*
 * Turns a JSON array of project users returned by the server into an AddUserResponse; fromJson
 * does the parsing and the constructor only keeps the list it is given.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class AddUserResponse
{
    private List<ProjectUser> users;

    private static final String TAG = "AddUSerResponse";

    public AddUserResponse(List<ProjectUser> users)
    {
        this.users = users;
    }

    public List<ProjectUser> getUsers()
    {
        return users;
    }

    public static AddUserResponse fromJson(String json) throws IOException
    {
        final ObjectMapper objectMapper = JsonUtils.getMapper();
        // Jackson cannot see List<ProjectUser> at runtime, so the element type is built
        // explicitly; an empty JSON array "[]" yields an empty list.
        List<ProjectUser> users = objectMapper.readValue(json, objectMapper.getTypeFactory()
                .constructCollectionType(List.class, ProjectUser.class));
        return new AddUserResponse(users);
    }
}
