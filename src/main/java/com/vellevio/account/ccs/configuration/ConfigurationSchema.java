/*
 * Jackson data model holding the configuration's schema version string, read from the JSON key
 * Version; it stays null when that key is missing, and other keys are ignored.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationSchema {
    @JsonProperty("Version")
    private String mVersion;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }
}
