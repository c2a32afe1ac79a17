/*
 * Capabilities of one discovered printer. A discovery run fills it in, and the discovery session
 * reads it to build the framework's PrinterInfo, keeping the instance by PrinterId for later
 * lookup. Plain fields with getters and setters, with no checks or copies.
 */
package com.vellevio.printing.service;

import android.print.PrintAttributes;

import java.util.List;

public class DiscoveryPrinter {

    /**
     * Duplex codes; the session's capability builder does not read the duplex fields.
     */
    public static final int DUPLEX_ONE_SIDED = 1;
    public static final int DUPLEX_TWO_SIDED_LONG = 2;
    public static final int DUPLEX_TWO_SIDED_SHORT = 3;

    /**
     * Passed straight to the framework's setColorModes, so they act as bit flags with the
     * framework's values 1 and 2; a printer supporting both modes sets supportedColorModes to 3.
     */
    public static final int COLOR_MODE_MONOCHROME = 1;
    public static final int COLOR_MODE_COLOR = 2;

    private String localId;
    private String displayName;
    private List<PrintAttributes.Resolution> resolutions;
    private int supportedColorModes;

    /**
     * Given to setMinMargins, which rejects null.
     */
    private PrintAttributes.Margins margins;

    private List<PrintAttributes.MediaSize> mediaSizes;
    /**
     * Matched by reference against mediaSizes, so it has to be the same object as one list entry
     * to be flagged as default.
     */
    private PrintAttributes.MediaSize defaultMediaSize;

    private int defaultColorMode;

    private int supportedDuplexModes;
    private int defaultDuplexMode;

    /**
     * Matched by reference against resolutions in the same way.
     */
    private PrintAttributes.Resolution defaultResolution;

    /**
     * Not read by the session's capability builder.
     */
    private List<Integer> pageNumbers;

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setResolutions(List<PrintAttributes.Resolution> resolutions) {
        this.resolutions = resolutions;
    }

    public void setDefaultDuplexMode(int defaultDuplexMode) {
        this.defaultDuplexMode = defaultDuplexMode;
    }

    public PrintAttributes.Resolution getDefaultResolution() {
        return defaultResolution;
    }

    public List<Integer> getPageNumbers() {
        return pageNumbers;
    }

    public String getLocalId() {
        return localId;
    }

    public PrintAttributes.Margins getMargins() {
        return margins;
    }

    public List<PrintAttributes.MediaSize> getMediaSizes() {
        return mediaSizes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PrintAttributes.Resolution> getResolutions() {
        return resolutions;
    }

    public int getDefaultDuplexMode() {
        return defaultDuplexMode;
    }

    public int getSupportedColorModes() {
        return supportedColorModes;
    }

    public int getDefaultColorMode() {
        return defaultColorMode;
    }

    public int getSupportedDuplexModes() {
        return supportedDuplexModes;
    }

    public PrintAttributes.MediaSize getDefaultMediaSize() {
        return defaultMediaSize;
    }

    public void setMediaSizes(List<PrintAttributes.MediaSize> mediaSizes) {
        this.mediaSizes = mediaSizes;
    }

    public void setSupportedColorModes(int supportedColorModes) {
        this.supportedColorModes = supportedColorModes;
    }

    public void setSupportedDuplexModes(int supportedDuplexModes) {
        this.supportedDuplexModes = supportedDuplexModes;
    }

    public void setDefaultColorMode(int defaultColorMode) {
        this.defaultColorMode = defaultColorMode;
    }

    public void setDefaultMediaSize(PrintAttributes.MediaSize defaultMediaSize) {
        this.defaultMediaSize = defaultMediaSize;
    }

    public void setDefaultResolution(PrintAttributes.Resolution defaultResolution) {
        this.defaultResolution = defaultResolution;
    }

    public void setMargins(PrintAttributes.Margins margins) {
        this.margins = margins;
    }

    public void setPageNumbers(List<Integer> pageNumbers) {
        this.pageNumbers = pageNumbers;
    }
}
