/*
 * Plain holder for a printer count and a map of printer names to string values, built by
 * Configuration's Printers setter rather than by Jackson directly.
 */
package com.vellevio.account.ccs.configuration;

import java.util.HashMap;
import java.util.Map;

public class Printers {

    /**
     * Configuration leaves keys with this prefix or RESERVED_KEY_PREFIX out of the name map.
     */
    public static final String FAX_PREFIX = "FAX";
    public static final String RESERVED_KEY_PREFIX = "$";
    
    private final String TAG = Printers.class.getSimpleName();

    private Map<String, String> printers = new HashMap<>();
    private int printerCount;

    /**
     * The map is kept as passed, so Configuration's default of null makes getPrinters return null.
     */
    public Printers(int printerCount, Map<String, String> printers) {
        this.printerCount = printerCount;
        this.printers = printers;
    }

    public Map<String, String> getPrinters() {
        return printers;
    }

    public int getPrinterCount() {
        return printerCount;
    }
}
