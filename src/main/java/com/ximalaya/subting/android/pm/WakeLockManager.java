/*
 * Holds one partial wake lock, created from the application context on the first getInstance call,
 * so the CPU keeps running for playback; acquire and release only act when the held state would
 * change.
 */
package com.ximalaya.subting.android.pm;

import android.content.Context;
import android.os.PowerManager;

/**
 * 播放时持有的 CPU 唤醒锁（不计数，多次 release 无妨）
 */
public class WakeLockManager {
    private static WakeLockManager instance;

    private final PowerManager.WakeLock wakeLock;

    private WakeLockManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps only the CPU awake, and the screen may turn off; it is
        // acquired without a timeout, so it stays held until release.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "subting:play");
        wakeLock.setReferenceCounted(false);
    }

    public static synchronized WakeLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeLockManager(context.getApplicationContext());
        }
        return instance;
    }

    public void acquire() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
