/*
 * Gives the Wi-Fi connection's IPv4 address as dotted text and logs it.
 */
package com.example.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class GetLocalIP {

    /** 本机局域网IPv4地址 */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // The int holds the first part in its lowest byte, so bytes are read low to high.
        String address = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        Log.d("LocalIP", address);
        return address;
    }
}
