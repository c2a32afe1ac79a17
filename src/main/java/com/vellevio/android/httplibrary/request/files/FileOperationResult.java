/*
 * Holds one entry of a file operation reply: a numeric result code, the item, an "x-result" text
 * and the project. Values are read from JSON and exposed through getters only.
 */
package com.vellevio.android.httplibrary.request.files;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class FileOperationResult {

    private final String TAG = FileOperationResult.class.getSimpleName();

    /**
     * Stays 0 when the reply has no "result" key.
     */
    @JsonProperty(value = "result")
    private int result;

    @JsonProperty(value = "item")
    private String item;

    /**
     * The hyphen in the key is why an explicit property name is needed here.
     */
    @JsonProperty(value = "x-result")
    private String xResult;

    @JsonProperty(value = "proj")
    private String project;

    public String getItem() {
        return item;
    }

    public String getProject() {
        return project;
    }

    public int getResult() {
        return result;
    }

    public String getXResult() {
        return xResult;
    }
}
