/*
 * Turns a JSON array of version records into FileVersion objects, adds the caller's location and
 * action to each one, then sorts the list by FileVersion's natural ordering before returning it.
 */
package com.vellevio.android.httplibrary.request.smartfiling;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileVersionParser
{
	private static final String FULLNAME_KEY = "fullname";
	private static final String DATE_KEY = "date";
	private static final String SIZE_KEY = "size";
	private static final String CREATOR_KEY = "creator";
	private static final String VERSION_KEY = "version";
	private static final String NAME_KEY = "name";

	public static ArrayList<FileVersion> parseFileVersions(String jsonString, String location, String action)
	{
		// The list is made before the try, so a parse error still returns the entries read before
		// it; if the second of three records lacks "size", only the first record comes back,
		// sorted as usual.
		ArrayList<FileVersion> versions = new ArrayList<FileVersion>();
		
		try
		{
			JSONArray versionArray = new JSONArray(jsonString);
			
			for(int i = 0; i < versionArray.length(); i++)
			{
				// An element that is not a JSON object throws ClassCastException, which the catch
				// below does not handle.
				JSONObject fileVersionObject = (JSONObject) versionArray.get(i);
				long size = fileVersionObject.getLong(SIZE_KEY);
				String fullname = fileVersionObject.getString(FULLNAME_KEY);
				String creator = fileVersionObject.getString(CREATOR_KEY);
				int version = fileVersionObject.getInt(VERSION_KEY);
				long date = fileVersionObject.getLong(DATE_KEY);
				String name = fileVersionObject.getString(NAME_KEY);				
				FileVersion fileVersion = new FileVersion(location, action, size, fullname, creator, version, date, name);
				versions.add(fileVersion);
			}
		}
		catch(JSONException ex)
		{
			System.out.println(ex);
		}
		
		Collections.sort(versions);
		return versions;
	}
}
