/*
 * Holds the app-wide server addresses, storage paths, intent keys and feature switches. The server
 * URLs are built once from the configured base when the class is first loaded, and every storage
 * path hangs off one folder on external storage.
 */
package com.ximalaya.subting.android;

import android.os.Environment;

import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

public class AppConstants {
    // 内容服务器的根地址，来自配置 "server"（以 "/" 结尾）
    public static final String SERVER_BASE = AppDataModelManage.getInstance().getConfig("server", "");
    // 子应用接口，后接应用 id
    public static final String SERVER_NET_ADDRESS_NALI = SERVER_BASE + "subapp/";
    // 广告（banner、upgrade）
    public static final String SERVER_NET_UPDATA_AD = SERVER_BASE + "subapp_ad/list";
    // 分页的推荐应用
    public static final String SERVER_NET_UPDATA_AD_PAGE = SERVER_BASE + "subapp_ad/page";
    // 主客户端安装包
    public static final String mainUrl = SERVER_BASE + "apk/ting_new.apk";

    /**
     * Every directory below is built on this one, so changing it moves the cache, update and
     * download files together.
     */
    public static final String APP_BASE_DIR = Environment.getExternalStorageDirectory().getPath() + "/subting";
    public static final String CACHE_DIR = APP_BASE_DIR + "/cache";
    public static final String UPDATE_DIR = APP_BASE_DIR + "/update";
    public static final String INTERNAL_DOWNLOAD_DIR = APP_BASE_DIR + "/download";

    public static final String FRAGMENT_CLASS_NAME = "fragment_class_name";
    public static final String FRAGMENT_BUNDLE = "fragment_bundle";

    public static final boolean IS_KUAI_YA = false;
    /**
     * These two switches are not final, so they can be changed at runtime, while IS_KUAI_YA is a
     * compile-time constant.
     */
    public static boolean IS_PROXY_ENABLE = true;
    public static boolean IS_BUFFER_CONTROL_ENABLE = false;
}
