/*
 * Classifies the active connection as none, mobile or WIFI through ConnectivityManager;
 * isNetworkAvaliable only asks whether it is anything other than none.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * @return -1 无网络，0 移动网络，1 WIFI
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type that is not WIFI, ethernet included, is reported as 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    public static boolean isNetworkAvaliable(Context context) {
        return getNetType(context) != -1;
    }
}
