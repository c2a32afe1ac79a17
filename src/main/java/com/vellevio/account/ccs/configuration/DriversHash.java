/*
 * Holds three printer driver hash strings, read from the JSON keys PrinterDynamic, PrinterFull and
 * PrinterStatic. Configuration exposes one instance through getDriversHash, and unknown keys
 * inside the Drivers object are skipped during parsing.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriversHash {
    /**
     * Each hash stays null when its key is absent, because no default is set.
     */
    @JsonProperty("PrinterDynamic")
    private String mDynamicHash;

    @JsonProperty("PrinterFull")
    private String mFullHash;

    @JsonProperty("PrinterStatic")
    private String mStaticHash;

    public String getDynamicHash() {
        return mDynamicHash;
    }

    public String getFullHash() {
        return mFullHash;
    }

    public String getStaticHash() {
        return mStaticHash;
    }

    public void setDynamicHash(String dynamicHash) {
        mDynamicHash = dynamicHash;
    }

    public void setFullHash(String fullHash) {
        mFullHash = fullHash;
    }

    public void setStaticHash(String staticHash) {
        mStaticHash = staticHash;
    }
}
