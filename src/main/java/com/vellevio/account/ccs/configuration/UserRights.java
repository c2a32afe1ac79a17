/*
 * Turns the permission bitmasks a server sends as JSON into yes/no answers about single features.
 * Jackson fills four long fields from the DENY, SHOW, SHOWRST and PPARAMS keys. Each ...Allowed
 * method negates checkDenyFlag on one DENY bit, and each ...Enabled method calls checkShowFlag on
 * one SHOW bit, which can be widened by SHOWRST bits. Nothing is cached, so answers follow the
 * current field values, including changes made through the setters. A separate helper parses
 * hexadecimal strings to int and reads no field.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are dropped. Absent keys leave their long field at 0, which means nothing is
 * denied and nothing is shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class UserRights {

    /**
     * Masks for the DENY field, where a set bit removes a feature. They reuse the bit values of
     * the SHOW masks below, so test each constant only against the field of its own group:
     * BITMASK_DENY_DELETE tested against showFlags would really ask about
     * BITMASK_SHOW_ENTERPRISESEARCH (both 0x80).
     */
    public static final long BITMASK_DENY_SENDBYMAIL = 0x1;
    public static final long BITMASK_DENY_DOWNLOAD = 0x2;
    public static final long BITMASK_DENY_MIMEDOWNLOAD = 0x4;
    public static final long BITMASK_DENY_UPLOAD = 0x8;
    public static final long BITMASK_DENY_PREVIEW = 0x10;
    public static final long BITMASK_DENY_PRINTING = 0x20;
    public static final long BITMASK_DENY_WEBDAV = 0x40;
    public static final long BITMASK_DENY_DELETE = 0x80;
    public static final long BITMASK_DENY_EXPORT = 0x100;
    public static final long BITMASK_DENY_DISALLOWPWSAVE = 0x200;
    public static final long BITMASK_DENY_ANDROID_PRINT = 0x400;
    public static final long BITMASK_DENY_DIRECTPRINTING = 0x10000;
    public static final long BITMASK_DENY_AUTO_UP_DOWNLOAD = 0x40000;
    public static final long BITMASK_DENY_INTERNETBROWSING = 0x20000;

    /**
     * Masks for the SHOW and SHOWRST fields, where a set bit turns a feature on. The two ALLOW_OPS
     * masks are read from these same fields despite their prefix. The values are not in ascending
     * order, so check for collisions before adding a bit.
     */
    public static final long BITMASK_SHOW_REMOTEDIR = 0x1;
    public static final long BITMASK_SHOW_PRINTERSEARCH = 0x2;
    public static final long BITMASK_SHOW_PRINTERSEARCHEX = 0x4;
    public static final long BITMASK_SHOW_PRINTBYDRIVER = 0x8;
    public static final long BITMASK_SHOW_ONETIMEPW = 0x10;
    public static final long BITMASK_SHOW_WIFIPRINT = 0x20;
    public static final long BITMASK_SHOW_GPS = 0x40;
    public static final long BITMASK_SHOW_ENTERPRISESEARCH = 0x80;
    public static final long BITMASK_SHOW_FORCEPDFDOWNLOAD = 0x100;
    public static final long BITMASK_SHOW_ALLOWPWSAVE = 0x200;
    public static final long BITMASK_SHOW_CHANGEDOMAINPASSWORD = 0x400;
    public static final long BITMASK_SHOW_HTTPPRINT = 0x40000;
    public static final long BITMASK_SHOW_REPLICANTS = 0x10000;
    public static final long BITMASK_SHOW_THUMBS = 0x20000;
    public static final long BITMASK_SHOW_TESTPAGE = 0x80000;
    public static final long BITMASK_SHOW_CONNECTED_PRINTERS = 0x100000;
    public static final long BITMASK_SHOW_MS_EXCHANGE = 0x200000;
    public static final long BITMASK_SHOW_SECUREBROWSE = 0x400000;
    public static final long BITMASK_SHOW_OFFLINEPW = 0x800000;
    public static final long BITMASK_SHOW_COMMENTS = 0x4000000;
    public static final long BITMASK_SHOW_GENERATE_PUBLIC_LINK = 0x2000000;
    public static final long BITMASK_ALLOW_OPS = 0x1000000;
    public static final long BITMASK_ALLOW_OPS_WITH_EXTERNALS = 0x1000;

    /**
     * Prefix searched for by convertHexStringToInteger, the only place it is read.
     */
    private final String HEX_PREFIX = "0x";
    /**
     * If a flag is active, the functionality related to this flag is DENIED !
     */
    @JsonProperty("DENY")
    private long denyFlags;
    /**
     * If the SHOW key is missing, every ...Enabled check returns false unless SHOWRST supplies the
     * bit and the caller passes true.
     */
    @JsonProperty("SHOW")
    private long showFlags;
    /**
     * Extra SHOW bits that count only when checkRestricted is true. They are OR-ed in, so they can
     * add features but never remove bits set in SHOW.
     */
    @JsonProperty("SHOWRST")
    private long showRestrictedFlags;
    /**
     * Kept as a raw value; no check method in this class interprets its bits.
     */
    @JsonProperty("PPARAMS")
    private long printParamFlags;

    /**
     * @param bitFlag     the flag in integer representation
     * @param showRestricted true if SHOWRST should be evaluated
     * @return true if the flag is activated
     */
    private boolean checkShowFlag(long bitFlag, boolean showRestricted) {
        long showFlag = showFlags;
        if (showRestricted) {
            showFlag = showRestrictedFlags | showFlags;
        }
        // Passes when any bit of the mask is set, while checkDenyFlag needs all of them; for the
        // single-bit masks used here both tests agree. Example: with showFlags 0x0 and
        // showRestrictedFlags 0x4, mask 0x4 gives false when showRestricted is false and true when
        // it is true, because the merged value is 0x4.
        return (showFlag & bitFlag) != 0;
    }

    /**
     * If a flag is active, the functionality related to this flag is DENIED !
     *
     * @param bitFlag the flag in integer representation
     * @return true if DENY is activated
     */
    private boolean checkDenyFlag(long bitFlag) {
        // Every bit of the mask must be set. Example: denyFlags 0x82 AND BITMASK_DENY_DELETE 0x80
        // gives 0x80 == 0x80, so delete is denied and isDeleteRemoteFilesAllowed returns false.
        return (denyFlags & bitFlag) == bitFlag;
    }

    /**
     * Drops everything up to and including the first "0x" found anywhere in the string, then
     * parses the rest as base 16. For example, "0x1F" becomes "1F" and returns 31. On a parse
     * failure it prints the stack trace and returns 0, so a result of 0 cannot tell a real zero
     * from bad input. A null argument throws NullPointerException at indexOf.
     */
    public int convertHexStringToInteger(String hexValue) {
        int i = hexValue.indexOf(HEX_PREFIX);
        if (i >= 0) {
            int offset = i + HEX_PREFIX.length();
            // When "0x" ends the string, the prefix stays and parseInt fails on it, giving 0. The
            // search is case-sensitive, so "0X1F" is not stripped and also gives 0.
            if (offset < hexValue.length()) {
                hexValue = hexValue.substring(offset);
            }
        }
        try {
            // An optional sign is accepted. Values above 7FFFFFFF, such as "80000000", overflow
            // int, land in the catch and return 0.
            return Integer.parseInt(hexValue, 16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Raw mask as received or last set; test single bits against the BITMASK_DENY constants.
     */
    public long getDenyFlags() {
        return denyFlags;
    }

    public long getPrintParamFlags() {
        return printParamFlags;
    }

    public long getShowFlags() {
        return showFlags;
    }

    public long getShowRestrictedFlags() {
        return showRestrictedFlags;
    }

    /**
     * Each ...Enabled method reads one SHOW bit. Passing true also accepts that bit from SHOWRST.
     */
    public boolean isAdvancedPrinterSearchEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_PRINTERSEARCHEX, checkRestricted);
    }

    /**
     * Each ...Allowed method negates one DENY bit, so a payload without a DENY key allows
     * everything.
     */
    public boolean isAndroidPrintAllowed() {
        return !checkDenyFlag(BITMASK_DENY_ANDROID_PRINT);
    }

    /**
     * Reads DENY bit 0x40000 and is independent of isAutoUpDownloadEnabled, which reads SHOW bit
     * BITMASK_SHOW_REPLICANTS. Callers that need both must check each one.
     */
    public boolean isAutoUpDownloadAllowed() {
        return !checkDenyFlag(BITMASK_DENY_AUTO_UP_DOWNLOAD);
    }

    public boolean isAutoUpDownloadEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_REPLICANTS, checkRestricted);
    }

    public boolean isBrowsingAllowed() {
        return !checkDenyFlag(BITMASK_DENY_INTERNETBROWSING);
    }

    public boolean isChangeDomainPasswordEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_CHANGEDOMAINPASSWORD, checkRestricted);
    }

    public boolean isCommentsEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_COMMENTS, checkRestricted);
    }

    public boolean isConnectedPrintersEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_CONNECTED_PRINTERS, checkRestricted);
    }

    public boolean isDeleteRemoteFilesAllowed() {
        return !checkDenyFlag(BITMASK_DENY_DELETE);
    }

    public boolean isDirectPrintingAllowed() {
        return !checkDenyFlag(BITMASK_DENY_DIRECTPRINTING);
    }

    public boolean isDownloadAllowed() {
        return !checkDenyFlag(BITMASK_DENY_DOWNLOAD);
    }

    public boolean isEnterpriseSearchEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_ENTERPRISESEARCH, checkRestricted);
    }

    public boolean isExportRemoteFilesAllowed() {
        return !checkDenyFlag(BITMASK_DENY_EXPORT);
    }

    public boolean isForcePDFDownloadEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_FORCEPDFDOWNLOAD, checkRestricted);
    }

    public boolean isGeneratePublicLinkEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_GENERATE_PUBLIC_LINK, checkRestricted);
    }

    public boolean isMIMEDownloadAllowed() {
        return !checkDenyFlag(BITMASK_DENY_MIMEDOWNLOAD);
    }

    public boolean isMSExchnageEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_MS_EXCHANGE, checkRestricted);
    }

    public boolean isOfflinePasswordEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_OFFLINEPW, checkRestricted);
    }

    public boolean isOneTimePasswordEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_ONETIMEPW, checkRestricted);
    }

    public boolean isOpsEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_ALLOW_OPS, checkRestricted);
    }

    public boolean isOpsWithExternalsEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_ALLOW_OPS_WITH_EXTERNALS, checkRestricted);
    }

    public boolean isPreviewAllowed() {
        return !checkDenyFlag(BITMASK_DENY_PREVIEW);
    }

    public boolean isPrintByDriverEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_PRINTBYDRIVER, checkRestricted);
    }

    public boolean isPrintByHTTPEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_HTTPPRINT, checkRestricted);
    }

    public boolean isPrintByWifiEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_WIFIPRINT, checkRestricted);
    }

    public boolean isPrintTestPageEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_TESTPAGE, checkRestricted);
    }

    public boolean isPrinterSearchEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_PRINTERSEARCH, checkRestricted);
    }

    public boolean isPrintingAllowed() {
        return !checkDenyFlag(BITMASK_DENY_PRINTING);
    }

    public boolean isRemoteDirectoryEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_REMOTEDIR, checkRestricted);
    }

    /**
     * DENY bit 0x200 here and SHOW bit 0x200 in isSavePasswordLocallyEnabled live in separate
     * fields, so either can be set without the other.
     */
    public boolean isSavePasswordLocallyAllowed() {
        return !checkDenyFlag(BITMASK_DENY_DISALLOWPWSAVE);
    }

    public boolean isSavePasswordLocallyEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_ALLOWPWSAVE, checkRestricted);
    }

    public boolean isSecureBrowserEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_SECUREBROWSE, checkRestricted);
    }

    public boolean isSendByMailAllowed() {
        return !checkDenyFlag(BITMASK_DENY_SENDBYMAIL);
    }

    public boolean isShowThumbnailsEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_THUMBS, checkRestricted);
    }

    public boolean isTransmitLocationDataEnabled(boolean checkRestricted) {
        return checkShowFlag(BITMASK_SHOW_GPS, checkRestricted);
    }

    public boolean isUploadAllowed() {
        return !checkDenyFlag(BITMASK_DENY_UPLOAD);
    }

    public boolean isWebDAVAllowed() {
        return !checkDenyFlag(BITMASK_DENY_WEBDAV);
    }

    /**
     * Replaces the whole mask. To change one bit, combine getDenyFlags() with the mask before
     * calling.
     */
    public void setDenyFlags(long value) {
        this.denyFlags = value;
    }

    public void setPrintParamFlags(long value) {
        this.printParamFlags = value;
    }

    public void setShowFlags(long value) {
        this.showFlags = value;
    }

    public void setShowRestrictedFlags(long value) {
        this.showRestrictedFlags = value;
    }

}
