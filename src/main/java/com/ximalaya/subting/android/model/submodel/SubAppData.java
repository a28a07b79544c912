package com.ximalaya.subting.android.model.submodel;

/**
 * 子应用的广告配置，启动时由服务器的 app_set 更新
 */
public class SubAppData {
    // 0: 无广告, 1: Google广告, 3: 本地广告
    public int android_ads;
    public boolean androidIsChaping;
    public String adId;
}
