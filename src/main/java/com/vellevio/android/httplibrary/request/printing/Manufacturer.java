/*
 * Jackson-bound catalog entry naming one manufacturer and its list of Model entries; unknown JSON
 * keys are skipped rather than failing the parse.
 */
package com.vellevio.android.httplibrary.request.printing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Manufacturer {
    @JsonProperty("Manufacturer") private String manufacturer;
    @JsonProperty("Models") private List<Model> models;
	
    /**
     * 
     * GETTERS
     * 
     */
    public String getManufacturer() {
    	return manufacturer;
    }
    
    /**
     * Null when the Models key is absent from the JSON.
     */
    public List<Model> getModels() {
    	return models;
    }
    
    /**
	 * 
	 * SETTERS
	 * 
	 */
	
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModels(List<Model> models) {
		this.models = models;
	}
	
}
