// Stand-in for the Baidu push SDK, which no registry serves: there is no push server, so it only keeps the key it was started with.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static String apiKey;

    public static void startWork(Context context, int loginType, String key) {
        apiKey = key;
    }
}
