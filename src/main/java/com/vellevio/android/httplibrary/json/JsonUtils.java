/*
 * Builds one ObjectMapper on first request and returns that same instance to every caller
 * afterward.
 */
package com.vellevio.android.httplibrary.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
	
	private static final String TAG = "JsonUtils";
	private static ObjectMapper mapper;
	
	public static synchronized ObjectMapper getMapper() {
			if (mapper == null) {	
				mapper = new ObjectMapper();
			}
		return mapper;
	}

}
