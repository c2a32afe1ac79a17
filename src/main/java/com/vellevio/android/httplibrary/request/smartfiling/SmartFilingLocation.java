package com.vellevio.android.httplibrary.request.smartfiling;

import java.io.IOException;
import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * ignoreUnknown on the next annotation makes Jackson skip JSON keys that have no matching field,
 * so the read does not fail on them.
 */
@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown=true)
public class SmartFilingLocation
{
	private final String TAG = SmartFilingLocation.class.getSimpleName();

	@JsonProperty("accessed")
	private long accessed;
	@JsonProperty("id")
	private String id;
	@JsonProperty("origin")
	private boolean origin;
	@JsonProperty("path")
	private String path;
	/**
	 * The JSON key "project" fills projectGuid, so the field name and the key differ.
	 */
	@JsonProperty("project")
	private String projectGuid;

	@JsonIgnore
	public static List<SmartFilingLocation> createSmartFilingTargetArrayListFromJSON(String json) throws IOException
	{
		ObjectMapper mapper = JsonUtils.getMapper();
		// Asks Jackson for an ArrayList of SmartFilingLocation, so each array element is mapped
		// field by field; an empty array gives an empty list, and malformed JSON throws
		// IOException.
		return (List<SmartFilingLocation>) mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(ArrayList.class, SmartFilingLocation.class));
	}

	public long getAccessed()
	{
		return accessed;
	}

	public String getId()
	{
		return id;
	}

	public String getPath()
	{
		return path;
	}

	public String getProjectGuid()
	{
		return projectGuid;
	}

	public boolean isOrigin()
	{
		return origin;
	}

	public void setAccessed(long accessed)
	{
		this.accessed = accessed;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setOrigin(boolean origin)
	{
		this.origin = origin;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setProjectGuid(String projectGuid)
	{
		this.projectGuid = projectGuid;
	}
}
