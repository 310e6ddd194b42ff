/*
 * Reports connectivity from the active network of the system ConnectivityManager, which is fetched
 * through the application context on each call.
 */
package com.obletec.cmlearning.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obletec.cmlearning.application.CMLearningApplication;

/**
 * 网络状态
 */
public class NetworkUtil {

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) CMLearningApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 当前是否连着WIFI
     */
    public static boolean isWifiAvailable() {
        // getActiveNetworkInfo is null when there is no default network, and a network may exist
        // but still be connecting, so both checks come before the type test.
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 当前是否有可用网络
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
