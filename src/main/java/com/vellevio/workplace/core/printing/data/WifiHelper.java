/*
 * Static lookups of the current Wi-Fi connection's BSSID and SSID; each call fetches fresh
 * connection info from the system WifiManager and caches nothing.
 */
package com.vellevio.workplace.core.printing.data;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper {


        public static String getBssid(Context context){
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            return info.getBSSID();
        }

        /**
         * Returns the SSID as the platform reports it, which may be wrapped in double quotes.
         */
        public static String getSsid(Context context){
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            return info.getSSID();
        }

}
