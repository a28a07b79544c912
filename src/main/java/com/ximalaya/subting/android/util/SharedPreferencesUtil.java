/*
 * Wraps the private preference file "ting_data" in a lazily created singleton. Getters supply
 * defaults, and every save commits before it returns.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.subting.android.MyApplication;

/**
 * 应用唯一的偏好文件。getInstance(null) 返回已创建的实例
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "ting_data";
    private static SharedPreferencesUtil instance;

    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        if (instance == null) {
            // The context is used only on the first call, and later arguments are ignored; a null
            // on the first call falls back to MyApplication's context.
            instance = new SharedPreferencesUtil(context != null ? context.getApplicationContext() : MyApplication.getMyApplicationContext());
        }
        return instance;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        // commit blocks the calling thread until the write is stored and returns whether it
        // succeeded; that result is not used here.
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * 不存在时返回 ""
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
