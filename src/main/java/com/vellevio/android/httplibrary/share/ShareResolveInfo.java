/*
 * Reads the object stored under the given guid key and takes its "folder" and "file" strings; for
 * example, {"abc":{"folder":"F","file":"x.txt"}} with guid "abc" gives folder "F" and file
 * "x.txt".
 */
package com.vellevio.android.httplibrary.share;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareResolveInfo {

	private String folder;
	private String file;
	
	public ShareResolveInfo(String folder, String file){
		this.folder = folder;
		this.file = file;
	}
	
	public String getFolder() {
		return folder;
	}

	public String getFile() {
		return file;
	}

	public static ShareResolveInfo parse(String json, String guid){
		String folder;
		String file;
		try
		{
			JSONObject jobj = new JSONObject(json);
			JSONObject jresponse = jobj.getJSONObject(guid);
			
			folder = jresponse.getString("folder");
			file = jresponse.getString("file");
			return new ShareResolveInfo(folder, file);
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Reached on any JSONException, such as malformed JSON or a missing guid or field, so
		// callers must handle null.
		return null;
	}
	
}
