/*
 * Jackson-bound entry of the catalog's Grouping list, mapping an Alias to the manufacturer names
 * it covers; unknown JSON keys are skipped rather than failing the parse.
 */
package com.vellevio.android.httplibrary.request.printing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Grouping {
	@JsonProperty("Alias") private String alias;
	/**
	 * The JSON key is singular but holds an array of strings.
	 */
	@JsonProperty("Manufacturer") private List<String> manufacturers;
	
	/**
	 * 
	 * GETTERS
	 * 
	 */
    public String getAlias() {
    	return alias;
    }
    
    public List<String> getManufacturers() {
    	return manufacturers;
    }
    
    /**
	 * 
	 * SETTERS
	 * 
	 */
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setManufacturers(List<String> manufacturers) {
		this.manufacturers = manufacturers;
	}
	
}
