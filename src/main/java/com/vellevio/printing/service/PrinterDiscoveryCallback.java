/*
 * Receives a discovery run's state code; the session treats 1 as success and 2 as failure.
 */
package com.vellevio.printing.service;

public interface PrinterDiscoveryCallback {

    void onDiscoveryStateChanged(BasicPrinterDiscovery basicPrinterDiscovery, int state);
}
