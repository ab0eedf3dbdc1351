/*
 * Reports whether the device has a connected Wi-Fi or mobile data network, using the per-type
 * ConnectivityManager queries.
 */
package com.galdador.acermarathon.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTool {

    public static boolean checkNetwork(Context context) {
        //检查网络连接
        boolean bNetwork = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null on devices without that network type, so both results
        // are checked for null.
        boolean bWiFi = wifi != null && wifi.isConnected();
        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean bMobile = false;
        if (gprs != null)
        {
            bMobile = gprs.isConnected();
        }
        // Wi-Fi counts when its detailed state is CONNECTED and mobile when isConnected is true;
        // either one is enough, so a phone on mobile data with Wi-Fi off returns true, and with
        // neither it returns false.
        if ((wifi != null && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) | bMobile)
        {
            bNetwork = true;
        }
        else
        {
            bNetwork = false;
        }
        return bNetwork;
    }
}
