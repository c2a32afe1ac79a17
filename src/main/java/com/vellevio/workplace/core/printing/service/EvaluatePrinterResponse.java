package com.vellevio.workplace.core.printing.service;

import java.net.InetAddress;

/**
 * Result of a successful printer check: the resolved address, its host name, and the address as
 * text, which callers store as the printer's service name.
 */
public class EvaluatePrinterResponse {

    private InetAddress inetAddress;
    private String hostName;
    private String serviceName;

    public EvaluatePrinterResponse(InetAddress inetAddress, String hostName, String serviceName) {
        this.inetAddress = inetAddress;
        this.hostName = hostName;
        this.serviceName = serviceName;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
