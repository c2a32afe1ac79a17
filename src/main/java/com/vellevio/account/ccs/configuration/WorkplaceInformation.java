/*
 * Holds service URLs and disk-quota figures for a workplace, filled by Jackson from the JSON keys
 * named in each @JsonProperty and exposed through plain getters and setters. Unknown keys are
 * ignored. Missing keys leave fields at their initial values: null for the URLs and -1 for the
 * quota numbers. No method derives or checks any value.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class WorkplaceInformation {

    /**
     * Stored exactly as received, with no format check. Callers must handle null when the key is
     * absent.
     */
    @JsonProperty("AD")
    private String adServerUrl;
    @JsonProperty("CCENTRALHOST")
    private String cloudCentralHostUrl;
    @JsonProperty("CONF")
    private String configurationSiteUrl;
    @JsonProperty("CONNECTEDPRINTERSVC")
    private String connectedPrinterDirectoryUrl;
    /**
     * The -1 starting value marks a quota figure the payload did not contain and keeps it apart
     * from a real 0. The three quota values are stored independently; free is not computed from
     * limit and used.
     */
    @JsonProperty("DiskQuotaFree")
    private long diskQuotaFree = -1;
    @JsonProperty("DiskQuotaUsed")
    private long diskQuotaUsed = -1;
    @JsonProperty("DiskQuotaLimit")
    private long diskQuotaLimit = -1;
    @JsonProperty("Help")
    private String helpUrl;
    @JsonProperty("NEWS")
    private String newsSiteUrl;
    @JsonProperty("TOKENHOST")
    private String tokenHostUrl;
    @JsonProperty("UPDT")
    private String updateSiteUrl;


    public String getAdServerUrl() {
        return this.adServerUrl;
    }

    public String getCloudCentralHostUrl() {
        return this.cloudCentralHostUrl;
    }

    public String getConfigurationSiteUrl() {
        return this.configurationSiteUrl;
    }

    public String getConnectedPrinterDirectoryUrl() {
        return this.connectedPrinterDirectoryUrl;
    }

    /**
     * May return the -1 marker, so check for it before doing arithmetic such as limit minus used.
     */
    public long getDiskQuotaFree() {
        return this.diskQuotaFree;
    }

    public long getDiskQuotaLimit() {
        return this.diskQuotaLimit;
    }

    public long getDiskQuotaUsed() {
        return this.diskQuotaUsed;
    }

    public String getHelpUrl() {
        return this.helpUrl;
    }

    public String getNewsSiteUrl() {
        return this.newsSiteUrl;
    }

    public String getTokenHostUrl() {
        return this.tokenHostUrl;
    }

    public String getUpdateSiteUrl() {
        return this.updateSiteUrl;
    }

    public void setAdServerUrl(String value) {
        this.adServerUrl = value;
    }

    public void setCloudCentralHostUrl(String value) {
        this.cloudCentralHostUrl = value;
    }

    public void setConfigurationSiteUrl(String value) {
        this.configurationSiteUrl = value;
    }

    public void setConnectedPrinterDirectoryUrl(String value) {
        this.connectedPrinterDirectoryUrl = value;
    }

    /**
     * Accepts any value, including negatives, so a caller can also restore the -1 marker.
     */
    public void setDiskQuotaFree(long value) {
        this.diskQuotaFree = value;
    }

    public void setDiskQuotaLimit(long value) {
        this.diskQuotaLimit = value;
    }

    public void setDiskQuotaUsed(long value) {
        this.diskQuotaUsed = value;
    }

    public void setHelpUrl(String value) {
        this.helpUrl = value;
    }

    public void setNewsSiteUrl(String value) {
        this.newsSiteUrl = value;
    }

    public void setTokenHostUrl(String value) {
        this.tokenHostUrl = value;
    }

    public void setUpdateSiteUrl(String value) {
        this.updateSiteUrl = value;
    }
}
