package com.vellevio.android.httplibrary.request.search;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the items of a search answer, a JSON array of {id, type, modified, name, path, parentPath}.
 */
public class JsonFileSearchResultParser
{
	private static final String TAG = GenericUtils.getClassSimpleName(JsonFileSearchResultParser.class);

	/**
	 * Never returns null; malformed input stops parsing and keeps the items read before it.
	 */
	public static List<FileSearchResult.Item> parse(String jsonString)
	{
		List<FileSearchResult.Item> items = new ArrayList<FileSearchResult.Item>();
		try
		{
			JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				items.add(new FileSearchResult.Item(obj.optLong("id", -1), obj.optInt("type", 0),
						obj.optLong("modified", -1), obj.optString("name", null),
						obj.optString("path", null), obj.optString("parentPath", null)));
			}
		}
		catch (JSONException e)
		{
			Logz.logWarnThrowableTo(TAG, e, true, true);
		}
		return items;
	}
}
