/*
 * Holds one command string that Jackson writes under the JSON key "cmd", and turns the whole
 * object into JSON text or bytes with the shared mapper from JsonUtils; unknown properties are
 * ignored when reading.
 */
package com.vellevio.android.httplibrary.json;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class Command implements ServerParams {
	
	private final String TAG = getClass().getSimpleName();
	
	@JsonProperty("cmd")
    private String command;
    
    @JsonIgnore
    public byte[] getAsJSONByteArray(){
    	return getAsJSONString().getBytes();
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command){
        this.command = command;
    }
    
    /**
     * Both getAs methods would otherwise be picked up as bean properties, and serializing them
     * would call writeValueAsString again on this object without end.
     */
    @JsonIgnore
    @SneakyThrows
    public String getAsJSONString(){
		return JsonUtils.getMapper().writeValueAsString(this);
    }
    
}
