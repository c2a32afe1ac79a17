/*
 * Checks that a host name resolves and that a TCP connection to the given port opens within two
 * seconds, as a Callable for use with an executor. On success it returns the resolved address
 * together with its host name and textual address. A failed lookup and a failed connection both
 * end in the same UnknownHostException, so callers can't tell them apart by exception type.
 */
package com.vellevio.workplace.core.printing.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class EvaluatePrinterCallable implements Callable<Object> {
    String host;
    int port;

    public EvaluatePrinterCallable(String host, int port) {
        this.host = host;
        this.port = port;
    }


    @Override
    public EvaluatePrinterResponse call() throws UnknownHostException {
        boolean resolved = false;
        boolean success = false;

        InetAddress ia = null;
        try {
            ia = InetAddress.getByName(host);
            resolved = true;
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }

        if (resolved) {
            try {
                Socket s = new Socket();
                // Connects to the numeric address that was already resolved, so no second lookup
                // takes place; the wait is limited to 2000 ms and the socket is closed right away
                // with no data sent.
                s.connect(new InetSocketAddress(ia.getHostAddress(), port), 2000);
                s.close();
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            success = true;
        }


        // Both flags must be true: an unresolved host arrives here with success set to true but
        // still throws.
        if (resolved && success) {
            return new EvaluatePrinterResponse(ia, ia.getHostName(), ia.getHostAddress());
        } else {
            throw new UnknownHostException("printer could not be resolved");
        }
    }
}
