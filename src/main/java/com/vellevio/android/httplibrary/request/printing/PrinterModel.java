/*
 * Root object of the driver catalog parsed by GetDriversResponse.fromJson: a Version block plus
 * the Manufacturers and Grouping lists, each element bound by its own Jackson class. Keys not
 * annotated here are ignored, and missing ones leave the matching field null.
 */
package com.vellevio.android.httplibrary.request.printing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrinterModel {
	@JsonProperty("Version") private Version version;
    @JsonProperty("Manufacturers") private List<Manufacturer> manufacturers;
    @JsonProperty("Grouping") private List<Grouping> groupings;
	
    /**
     * 
     * GETTERS
     * 
     */
    public void setVersion(Version version) {
    	this.version = version;
    }
    
    public List<Manufacturer> getManufacturers() {
    	return manufacturers;
    }
    
    public Version getVersion() {
    	return version;
    }
    
    public List<Grouping> getGroupings() {
    	return groupings;
    }
    
    /**
	 * 
	 * SETTERS
	 * 
	 */
	
	public void setManufacturers(List<Manufacturer> manufacturers) {
		this.manufacturers = manufacturers;
	}
	
	public void setGroupings(List<Grouping> groupings) {
		this.groupings = groupings;
	}

	
}
