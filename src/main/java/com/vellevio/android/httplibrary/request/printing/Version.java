/*
 * Jackson-bound Version block of the driver catalog, holding a Checksum string and a LastUpdate
 * number; a missing Checksum stays null and a missing LastUpdate stays 0.
 */
package com.vellevio.android.httplibrary.request.printing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Version {
	@JsonProperty("Checksum") private String checksum;
	@JsonProperty("LastUpdate") private long lastUpdate;
	
	/**
	 * 
	 * GETTERS
	 * 
	 */
    public String getChecksum() {
    	return checksum;
    }
    
    public long getLastUpdate() {
    	return lastUpdate;
    }
    
    /**
	 * 
	 * SETTERS
	 * 
	 */
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	
}
