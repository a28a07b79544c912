/*
 * Posts every toast to a Handler on the main looper, so it can be requested from any thread, and
 * maps a duration in milliseconds onto Toast's two lengths; the resource-id overload resolves its
 * string on the calling thread first.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {
    /**
     * Bound to the main looper when the class loads, whatever thread first uses it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Toast 只有长短两种时长：duration 超过 2000 ms 用 LENGTH_LONG，否则 LENGTH_SHORT。可在任意线程调用
     */
    public static void showToast(final Context context, final String msg, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: 1000 and 2000 give LENGTH_SHORT, and 3000 gives LENGTH_LONG; the
                // context is held until this runnable runs.
                Toast.makeText(context, msg, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }
}
