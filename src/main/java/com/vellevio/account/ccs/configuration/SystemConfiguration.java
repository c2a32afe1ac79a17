/*
 * Holds the system settings from the configuration's System object: bandwidth, connect URLs,
 * hosts, debug level, keep-alive interval, packet size, reconnect value, printer timeouts,
 * validity and accepted file extensions. Configuration.updateValidTo adds getValidity to the
 * current time in seconds, so validity acts as a lifetime in seconds. Accepted extensions are kept
 * as one semicolon-separated string and split each time a list is needed.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.util.GenericUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemConfiguration {
    /**
     * Semicolon separates FILEEXT entries, unlike the colon used by FolderType and ShellObject.
     */
    private static final String DIVIDER = ";";
    @JsonProperty("BW")
    private long mBandWidth;

    @JsonProperty("CONNECT")
    private String mConnectURL;

    @JsonProperty("CONNECTEX")
    private String mConnectExURL;

    @JsonProperty("DBG")
    private long mDebugLevel;

    @JsonProperty("HOST")
    private String mHost;

    @JsonProperty("HOSTEX")
    private String mHostEx;

    @JsonProperty("TESTIV")
    private long mKeepAliveCircle;

    @JsonProperty("PACKETSIZE")
    private long mPacketSize;

    @JsonProperty("RECONNECT")
    private int mReconnect;

    /**
     * Kept raw. The list getter and isExtensionAcceptedByServer split it again on every call, with
     * no cache.
     */
    @JsonProperty("FILEEXT")
    private String mServerAcceptedFileExtensions;

    @JsonProperty("TOOPENPRINTER")
    private long mTimeoutOpenPrinter;

    @JsonProperty("TOOPRINT")
    private long mTimeoutPrint;

    /**
     * Numeric fields default to 0 when their keys are missing. A VALIDITY of 0 makes
     * Configuration.isValid false right after parsing, because now < now + 0 does not hold. A
     * VALIDITY of 300 keeps it true for 300 seconds.
     */
    @JsonProperty("VALIDITY")
    private int mValidity;

    public long getBandWidth() {
        return mBandWidth;
    }

    public String getConnectExURL() {
        return mConnectExURL;
    }

    public String getConnectURL() {
        return mConnectURL;
    }

    public long getDebugLevel() {
        return mDebugLevel;
    }

    public String getHost() {
        return mHost;
    }

    public String getHostEx() {
        return mHostEx;
    }

    public long getKeepAliveCircle() {
        return mKeepAliveCircle;
    }

    public long getPacketSize() {
        return mPacketSize;
    }

    public int getReconnect() {
        return mReconnect;
    }

    public List<String> getServerAcceptedFileExtensionsAsList() {
        return GenericUtils.splitToList(mServerAcceptedFileExtensions, DIVIDER);
    }

    public String getServerAcceptedFileExtensionsAsString() {
        return mServerAcceptedFileExtensions;
    }

    public long getTimeoutOpenPrinter() {
        return mTimeoutOpenPrinter;
    }

    public long getTimeoutPrint() {
        return mTimeoutPrint;
    }

    public int getValidity() {
        return mValidity;
    }

    /**
     * The match uses List.contains, which relies on String.equals, so it is exact and
     * case-sensitive: "PDF" does not match "pdf". A leading dot must also be written the same way
     * as in the server string.
     */
    public boolean isExtensionAcceptedByServer(String extension) {
        final List<String> extensionList = getServerAcceptedFileExtensionsAsList();
        return extensionList.contains(extension);
    }

    public void setBandWidth(long bandWidth) {
        this.mBandWidth = bandWidth;
    }

    public void setConnectExURL(String connectExURL) {
        this.mConnectExURL = connectExURL;
    }

    public void setConnectURL(String connectURL) {
        this.mConnectURL = connectURL;
    }

    public void setDebugLevel(long debugLevel) {
        this.mDebugLevel = debugLevel;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public void setHostEx(String hostEx) {
        this.mHostEx = hostEx;
    }

    public void setKeepAliveCircle(long keepAliveCircle) {
        this.mKeepAliveCircle = keepAliveCircle;
    }

    public void setPacketSize(long packetSize) {
        this.mPacketSize = packetSize;
    }

    public void setReconnect(int reconnect) {
        this.mReconnect = reconnect;
    }

    public void setServerAcceptedFileExtensionsAsString(
            String serverAcceptedFileExtensions) {
        mServerAcceptedFileExtensions = serverAcceptedFileExtensions;
    }

    public void setTimeoutOpenPrinter(long timeoutOpenPrinter) {
        this.mTimeoutOpenPrinter = timeoutOpenPrinter;
    }

    public void setTimeoutPrint(long timeoutPrint) {
        this.mTimeoutPrint = timeoutPrint;
    }

    /**
     * This setter does not move an existing deadline; Configuration.updateValidTo must be called
     * again to apply a new validity.
     */
    public void setValidity(int validity) {
        this.mValidity = validity;
    }
}
