/*
 * Holds a list of discovered Wi-Fi printers as one result object; the list is stored and returned
 * as given.
 */
package com.vellevio.workplace.core.printing.service.prinerrequest;

import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.util.List;

public class WifiPrinterDiscoveryResponse {

    List<WifiPrinter> printers;

    public WifiPrinterDiscoveryResponse(List<WifiPrinter> printers) {
        this.printers = printers;
    }

    public List<WifiPrinter> getPrinters() {
        return printers;
    }
}
