/*
 * Thin static wrappers over android.util.Log. The one-argument log uses the fixed tag "subting"
 * and the others take a tag. String.valueOf turns a null message into the text "null".
 */
package com.ximalaya.subting.android.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "subting";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * show 为 false 时不输出
     */
    public static void log(String tag, String msg, boolean show) {
        if (show) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * 调用处的文件名和行号，如 " (DownloadHandler.java:970)"
     */
    public static String getLineInfo() {
        // Index 0 is this method's own frame, and index 1 is the method that called getLineInfo.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        return " (" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }

    public static void throwRuntimeException(String msg) {
        Log.e(TAG, String.valueOf(msg));
        // Logs under the fixed tag before throwing, so the message reaches the log even if the
        // exception is caught.
        throw new RuntimeException(msg);
    }
}
