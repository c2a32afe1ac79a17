/*
 * Jackson-bound leaf of the driver catalog pairing a Model name with its Driver string; either is
 * null when its key is missing, and other keys are ignored.
 */
package com.vellevio.android.httplibrary.request.printing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Model {
	@JsonProperty("Driver") private String driver;
	@JsonProperty("Model") private String model;
	
	/**
	 * 
	 * GETTERS
	 * 
	 */
    public String getDriver() {
    	return driver;
    }
    
    public String getModel() {
    	return model;
    }
    
    /**
   	 * 
   	 * SETTERS
   	 * 
   	 */
   	
   	public void setDriver(String driver) {
   		this.driver = driver;
   	}

   	public void setModel(String model) {
   		this.model = model;
   	}
	
}
