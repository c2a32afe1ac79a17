/*
 * Jackson data model holding the server version string, mapped from the upper-case JSON key
 * VERSION; it stays null when that key is absent.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInformation {
    @JsonProperty("VERSION")
    private String mVersion;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }
}
