/*
 * Wraps a list of discovered network printers as one result; the list is kept by reference and
 * returned as is.
 */
package com.vellevio.workplace.core.printing.service.prinerrequest;

import com.vellevio.workplace.core.printing.data.NetworkPrinter;

import java.util.List;

public class NetworkPrinterDiscoveryResponse {
    List<NetworkPrinter>networkPrinters;

    public NetworkPrinterDiscoveryResponse(List<NetworkPrinter>networkPrinters){
        this.networkPrinters=networkPrinters;
    }

    public List<NetworkPrinter> getNetworkPrinters() {
        return networkPrinters;
    }
}
