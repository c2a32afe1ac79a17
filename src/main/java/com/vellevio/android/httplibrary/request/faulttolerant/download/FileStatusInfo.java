/*
 * Jackson model for the status response body, a top-level "file" object with "location" and
 * "name"; unknown properties are ignored. DownloadRequester builds the file URI from the location
 * and takes the last segment of the name as the extension of the local file name.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.download;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileStatusInfo {

	@JsonProperty("file")
	private FileStatusDetails details;
	
	private static FileStatusInfo createFileStatusInfoFromJSON(byte[] jsonData) throws IOException {
		return JsonUtils.getMapper().readValue(jsonData, FileStatusInfo.class);
	}
	
	/**
	 * getBytes uses the platform default charset to encode the text before Jackson parses it.
	 */
	public static FileStatusInfo createFileStatusInfoFromJSON(String jsonData) throws IOException {
		return createFileStatusInfoFromJSON(jsonData.getBytes());
	}
	
	public FileStatusDetails getDetails() {
		return details;
	}

	@JacksonDataModel
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileStatusDetails {
		@JsonProperty("location")
		private String location;
		
		@JsonProperty("name")
		private String name;

		public String getLocation() {
			return location;
		}
		
		public String getName() {
			return name;
		}
	}
}
