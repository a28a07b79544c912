/*
 * Wraps one high-performance Wi-Fi lock, created from the application's WifiManager, with acquire
 * and release calls that act only when the held state would change. getInstance returns null while
 * no WifiManager service is available, and it tries again on each call until one is found, so
 * callers must check for null.
 */
package com.ximalaya.subting.android.pm;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WIFI 下播放网络声音时持有的 Wi-Fi 锁。设备没有 WIFI 时 getInstance 返回 null
 */
public class TingWifiManager {
    private static TingWifiManager instance;

    private final WifiManager.WifiLock wifiLock;

    private TingWifiManager(WifiManager wifiManager) {
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "subting:play");
        // Without reference counting, one release undoes any number of acquires.
        wifiLock.setReferenceCounted(false);
    }

    public static synchronized TingWifiManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton holds no activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                instance = new TingWifiManager(wifiManager);
            }
        }
        return instance;
    }

    public void acquire() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public void release() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
