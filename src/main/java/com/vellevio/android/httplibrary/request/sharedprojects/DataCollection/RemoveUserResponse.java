/*
 * Turns a JSON array response into a list of ProjectUser objects with the mapper from JsonUtils,
 * and keeps that list for getUsers.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import java.io.IOException;

import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class RemoveUserResponse
{
	private List<ProjectUser> users;


	public List<ProjectUser> getUsers()
	{
		return users;
	}

	public RemoveUserResponse(List<ProjectUser> users)
	{
		this.users = users;
	}

	public static RemoveUserResponse parse(String r) throws IOException {
		ObjectMapper mapper = JsonUtils.getMapper();
		// The collection type tells Jackson the element class, so each array entry becomes a
		// ProjectUser; "[]" gives an empty list, and input that does not map throws IOException.
		List<ProjectUser> users = mapper.readValue(r, mapper.getTypeFactory().constructCollectionType(List.class, ProjectUser.class)) ;
		return new RemoveUserResponse(users);
	}
}
