/*
 * Runs a timed discovery of printers that advertise the "_pdl-datastream._tcp.local." service
 * type. start builds a JmDnsWifiPrinterDiscovery, starts it and schedules a stop two seconds later
 * on a separate thread. stop ends the current search and reports onDiscoveryStopped to the
 * callback. stop and getPrinters both act on whichever discovery start last assigned, so start
 * must run before either of them.
 */
package com.vellevio.workplace.core.printing.service.prinerrequest;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.util.Log;

import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WifiPrinterDiscovery {

    public interface WifiDiscoveryCallback {
        void onDiscoveryError(Throwable throwable);
        void onDiscoveryStopped();
    }

    public interface WifiDiscoveryInterface {
        void setServiceType(String serviceType);
        void start();
        void stop();
        ArrayList<WifiPrinter> getPrinters();
    }

    private static final String serviceType = "_pdl-datastream._tcp.local.";

    private static final String logTag = "WifiPrinterDiscovery";

    private static final long stopDelayMillis = 2000;
    
    private NsdManager nsdManager;

    private Context context;

    /**
     * volatile because the delayed stop thread reads it to compare against the instance it
     * captured.
     */
    private volatile WifiDiscoveryInterface discovery;

    private WifiDiscoveryCallback callback;

    public WifiPrinterDiscovery(Context context) {
        this.context = context;
    }
    
    /**
     * Captures the current discovery so that a later start can be told apart. If start ran again
     * during the 2000 ms wait, only the captured instance is stopped and no callback fires, and
     * the newer search keeps running.
     */
    private void scheduleStop() {
        final WifiDiscoveryInterface pass = discovery;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(stopDelayMillis);
                    if (pass == discovery) {
                        // stop, and so onDiscoveryStopped, runs on this background thread and not
                        // on the thread that called start.
                        stop();
                    } else {
                        pass.stop();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    
    public void setCallback(WifiDiscoveryCallback callback) {
        this.callback = callback;
    }
    
    public void start() {
        Log.d(logTag, "start discovery");
        try {
            discovery = new JmDnsWifiPrinterDiscovery(context);
            discovery.setServiceType(serviceType);
            discovery.start();
            scheduleStop();
        } catch (IOException e) {
            if (callback != null) {
                callback.onDiscoveryError(e);
            }
        }
    }

    public void stop() {
        Log.d(logTag, "stop discovery");
        discovery.stop();
        if (callback != null) {
            callback.onDiscoveryStopped();
        }
    }

    public List<WifiPrinter> getPrinters() {
        return discovery.getPrinters();
    }

}
