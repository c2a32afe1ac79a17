/*
 * Finds printers on the current Wi-Fi network through DNS-SD using JmDNS. The constructor binds
 * JmDNS to the device's Wi-Fi IPv4 address and records the network's SSID and BSSID.
 * setServiceType must be called before start, because start registers the listener for that type.
 * Each added service triggers a resolve request, and each resolved service becomes a WifiPrinter
 * appended to printers. The manufacturer and model read from the "usb_MFG" and "usb_MDL" TXT keys
 * are what PrinterDriverManager matches on. stop releases the multicast lock and closes JmDNS.
 */
package com.vellevio.workplace.core.printing.service.prinerrequest;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.printing.data.TxtRecordPrinterDescription;
import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class JmDnsWifiPrinterDiscovery implements WifiPrinterDiscovery.WifiDiscoveryInterface, ServiceListener {
    public static final String TAG = GenericUtils.getClassSimpleName(JmDnsWifiPrinterDiscovery.class);
    private Context context;
    private String serviceType;
    private WifiManager.MulticastLock multicastLock;
    private JmDNS jmDns;
    private ArrayList<WifiPrinter> printers = new ArrayList<>();
    private String ssid;
    private String bssid;

    public JmDnsWifiPrinterDiscovery(Context context) throws IOException {
        this.context = context;
        initialize();
    }

    private InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // This only happens if the byte array has a bad length
            return null;
        }
    }

    private void initialize() throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock(TAG);
        ssid = wifi.getConnectionInfo().getSSID();
        bssid = wifi.getConnectionInfo().getBSSID();
        jmDns = JmDNS.create(intToInetAddress(wifi.getConnectionInfo().getIpAddress()));
    }

    /**
     * Android drops incoming multicast on Wi-Fi unless a multicast lock is held. With reference
     * counting, each acquire needs its own release, so start and stop must be paired.
     */
    private void acquireLock() {
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private void releaseLock() {
        multicastLock.release();
    }

    @Override
    public void start() {
        acquireLock();
        jmDns.addServiceListener(serviceType, this);
    }

    @Override
    public void stop() {
        releaseLock();
        try {
            jmDns.removeServiceListener(serviceType, this);
            jmDns.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<WifiPrinter> getPrinters() {
        return printers;
    }

    /**
     * Copies the TXT record keys into a description object, then builds the printer from the first
     * resolved address only. The SSID and BSSID are stored in the printerUri and serviceHost
     * fields, and the service type in location. Each call appends a new entry.
     */
    @Override
    public void serviceResolved(ServiceEvent serviceEvent) {
        Log.d(TAG, "serviceResolved");
        TxtRecordPrinterDescription txtRecordPrinterDescription = new TxtRecordPrinterDescription();
        txtRecordPrinterDescription.setName(serviceEvent.getInfo().getPropertyString("ty"));
        txtRecordPrinterDescription.setLocation(serviceEvent.getInfo().getPropertyString("note"));
        txtRecordPrinterDescription.setProduct(serviceEvent.getInfo().getPropertyString("product"));
        txtRecordPrinterDescription.setUuid(serviceEvent.getInfo().getPropertyString("UUID"));
        txtRecordPrinterDescription.setPriority(serviceEvent.getInfo().getPropertyString("priority"));
        txtRecordPrinterDescription.setAdminUrl(serviceEvent.getInfo().getPropertyString("adminurl"));
        txtRecordPrinterDescription.setPdl(serviceEvent.getInfo().getPropertyString("pdl"));
        txtRecordPrinterDescription.setUrf(serviceEvent.getInfo().getPropertyString("URF"));
        txtRecordPrinterDescription.setQueue(serviceEvent.getInfo().getPropertyString("rp"));
        txtRecordPrinterDescription.setDuplexFlag(serviceEvent.getInfo().getPropertyString("Duplex"));
        txtRecordPrinterDescription.setColorFlag(serviceEvent.getInfo().getPropertyString("Color"));
        txtRecordPrinterDescription.setCopiesFlag(serviceEvent.getInfo().getPropertyString("Copies"));
        WifiPrinter wifiPrinter = new WifiPrinter();
        wifiPrinter.setPort(serviceEvent.getInfo().getPort());
        wifiPrinter.setName(txtRecordPrinterDescription.getName());
        wifiPrinter.setType(2);
        wifiPrinter.setServiceName(serviceEvent.getInfo().getInetAddresses()[0].getHostAddress());
        wifiPrinter.setHostName(serviceEvent.getInfo().getInetAddresses()[0].getHostName());
        wifiPrinter.setPort(serviceEvent.getInfo().getPort());
        wifiPrinter.setLocation(serviceType);
        wifiPrinter.setModel(serviceEvent.getInfo().getPropertyString("usb_MDL"));
        wifiPrinter.setManufacturer(serviceEvent.getInfo().getPropertyString("usb_MFG"));
        wifiPrinter.setInetAddress(serviceEvent.getInfo().getInetAddresses()[0]);
        wifiPrinter.setPrinterUri(ssid);
        wifiPrinter.setServiceHost(bssid);
        wifiPrinter.setTxtRecord(txtRecordPrinterDescription);
        printers.add(wifiPrinter);
    }

    @Override
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Only logs; printers already in the list stay there.
     */
    @Override
    public void serviceRemoved(ServiceEvent serviceEvent) {
        Log.d(TAG, "serviceRemoved");
    }

    @Override
    public void serviceAdded(ServiceEvent serviceEvent) {
        // Asks JmDNS to resolve the service with a 1 ms timeout; the resolved details are
        // delivered through serviceResolved.
        jmDns.requestServiceInfo(serviceType, serviceEvent.getName(), 1L);
    }
}
