/*
 * Discovers DNS-SD services of one configured type through Android's NsdManager and collects each
 * resolved service as a WifiPrinter. setServiceType has to be called before start, because start
 * does nothing while the type is null. Each found service is resolved and then appended to a list
 * that getPrinters hands out directly, so callers see entries appear as resolutions complete. Lost
 * services and failures are only logged, and nothing is removed from the list.
 */
package com.vellevio.workplace.core.printing.service;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.service.prinerrequest.WifiPrinterDiscovery;

import java.util.ArrayList;

public class NsdManagerWifiPrinterDiscovery implements NsdManager.DiscoveryListener,
        NsdManager.ResolveListener, WifiPrinterDiscovery.WifiDiscoveryInterface {

    private static final String TAG = "NsdManagerWifiPrinterD";

    private Context context;
    private NsdManager nsdManager;
    private String serviceType;

    /**
     * Grows by one for each resolved service; a service resolved twice is added twice.
     */
    private ArrayList<WifiPrinter> printers = new ArrayList<>();

    public NsdManagerWifiPrinterDiscovery(Context context) {
        this.context = context;

        // Looked up once here, and every later call uses this same NsdManager.
        nsdManager = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public ArrayList<WifiPrinter> getPrinters() {
        // Returns the live list itself, so later resolutions change what the caller holds.
        return printers;
    }


    @Override
    public void onDiscoveryStarted(String serviceType) {
        Log.d(TAG, "onDiscoveryStarted");
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Log.d(TAG, "onDiscoveryStopped");

    }

    @Override
    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        Log.d(TAG, "onResolveFailed");
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        Log.d(TAG, "onServiceFound " + service);

        // Uses a fresh resolve listener per service that forwards to this object, so
        // onServiceResolved and onResolveFailed report the outcome.
        nsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                NsdManagerWifiPrinterDiscovery.this.onResolveFailed(serviceInfo, errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                NsdManagerWifiPrinterDiscovery.this.onServiceResolved(serviceInfo);
            }
        });
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Log.d(TAG, "onServiceLost");
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Log.d(TAG, "onServiceResolved");

        int port = serviceInfo.getPort();
        // This host:port string is built only for the log line below; the printer keeps just the
        // address, not the port.
        String address = serviceInfo.getHost().getHostAddress() + ":" + port;
        Log.d(TAG, "service: " + serviceInfo.getServiceName() + " type: " + serviceInfo.getServiceType() + " host: " + address);

        WifiPrinter printer = new WifiPrinter();
        printer.setInetAddress(serviceInfo.getHost());
        // The location is set to the service type given to setServiceType, not to anything from
        // the resolved service.
        printer.setLocation(serviceType);
        printer.setName(serviceInfo.getServiceName());

        printers.add(printer);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.d(TAG, "onStartDiscoveryFailed");
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.d(TAG, "onStopDiscoveryFailed");
    }

    @Override
    public void start() {
        if (serviceType != null) {
            // Registers this object as the discovery listener, so the NsdManager callbacks above
            // are delivered to it.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
        }
    }

    @Override
    public void stop() {
        // Unregisters this listener, which ends the discovery begun by start.
        nsdManager.stopServiceDiscovery(this);
    }

    @Override
    public void setServiceType(String serviceType) {
        // Only stored here; it takes effect at the next start.
        this.serviceType = serviceType;
    }
}
