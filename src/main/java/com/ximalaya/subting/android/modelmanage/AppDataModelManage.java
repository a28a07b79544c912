/*
 * Loads app.properties from the classpath once, into a singleton created on the first getInstance
 * call, and answers each setting through getConfig. For any key, a system property named
 * subting.<key> wins over the file, and the file wins over the caller's default. The constructor
 * copies ads_type, is_chaping and ad_id into one SubAppData when the singleton is created. Later
 * changes to those system properties are therefore not seen by getAdsType or getGoogleadKey, while
 * getId, getTitle and getType look their values up again on each call.
 */
package com.ximalaya.subting.android.modelmanage;

import com.ximalaya.subting.android.model.submodel.SubAppData;

import java.io.InputStream;
import java.util.Properties;

/**
 * 本应用的标识和配置，读自随应用发布的 app.properties；系统属性 "subting.&lt;key&gt;" 可覆盖其中的值
 */
public class AppDataModelManage {
    private static AppDataModelManage instance;

    private final Properties config = new Properties();
    private final SubAppData subAppData = new SubAppData();
    private String updateAdStringSet = "";

    private AppDataModelManage() {
        try {
            InputStream in = AppDataModelManage.class.getClassLoader().getResourceAsStream("app.properties");
            if (in != null) {
                // The stream is read as UTF-8 so non-ASCII values load intact;
                // Properties.load(InputStream) would read it as ISO-8859-1.
                config.load(new java.io.InputStreamReader(in, "UTF-8"));
                in.close();
            }
        } catch (Exception e) {
        }
        // A non-numeric ads_type throws NumberFormatException out of the constructor, and so out
        // of getInstance.
        subAppData.android_ads = Integer.parseInt(getConfig("ads_type", "0"));
        subAppData.androidIsChaping = Boolean.parseBoolean(getConfig("is_chaping", "false"));
        subAppData.adId = getConfig("ad_id", "");
    }

    public static synchronized AppDataModelManage getInstance() {
        if (instance == null) {
            instance = new AppDataModelManage();
        }
        return instance;
    }

    public String getConfig(String key, String defValue) {
        // Example for key "type": with -Dsubting.type=2 the result is "2"; without it, the file's
        // value; without either, defValue.
        return System.getProperty("subting." + key, config.getProperty(key, defValue));
    }

    public String getId() {
        return getConfig("id", "");
    }

    public String getTitle() {
        return getConfig("title", "");
    }

    public int getType() {
        // Parsed on every call, so a non-numeric value throws here each time instead of once.
        return Integer.parseInt(getConfig("type", "0"));
    }

    public int getAdsType() {
        return subAppData.android_ads;
    }

    public String getGoogleadKey() {
        return subAppData.adId;
    }

    public SubAppData getSubAppData() {
        return subAppData;
    }

    public String getUpdateAdStringSet() {
        return updateAdStringSet;
    }

    public void setUpdateAdStringSet(String updateAdStringSet) {
        this.updateAdStringSet = updateAdStringSet;
    }
}
