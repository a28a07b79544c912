/*
 * Screen that promotes another app, the package in mainAppPackage, and then opens it, installs it
 * or opens an ad link. onCreate sets the layout and records an analytics event. It then checks
 * whether that package is installed, wires the buttons, and picks an ad from a JSON list held by
 * AppDataModelManage, starting at an index saved in SharedPreferences under AdPosition. Tapping
 * the image opens the chosen ad's link with device parameters appended. When there is no ad, or
 * the ad targets that package, the tap launches the installed app, installs a downloaded APK or
 * starts UpdateService to download it. onDestroy advances and stores the index, so the next visit
 * shows the next ad.
 */
package com.ximalaya.subting.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.AppAdSet;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 自带升级Activity打开说听
 */
public class UpgradeActivity extends BaseActivity {
    private ImageView upgradeButton;
    private RelativeLayout closeUpgradeButton;
    private AppAd ad;
    /**
     * Package that is checked for installation and launched when present; ads whose scheme equals
     * this value promote it.
     */
    public static final String mainAppPackage = "com.ximalaya.ting.android";
    /**
     * Parsed ad list; stays null unless initData parses it.
     */
    private List<AppAd> ads = null;
    /**
     * Index of the chosen ad in ads, loaded from and saved to AdPosition.
     */
    private int position;
    /**
     * True once isUpdataToApp finds the package installed; initAd reads it, so that check must run
     * first.
     */
    private boolean isUpdataToApp = false;
    /**
     * Counts skips in initAd, limiting the search to one retry.
     */
    int adRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_upgrade);
        // 系统内统计
        MobclickAgent.onEvent(this, "upgrade_ting_click", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
        // Views are found before listeners are attached and before initData sets the image; the
        // install check runs before initData because initAd skips ads for an installed app.
        initView();
        // 操作
        isUpdataToApp();
        initListener();
        initData();
    }

    private void initData() {
        // The stored index may point past the end of the list; initAd wraps it to 0.
        position = SharedPreferencesUtil.getInstance(this).getInt("AdPosition", 0);
        String stringSet = AppDataModelManage.getInstance().getUpdateAdStringSet();
        if (!"".equals(stringSet)) {
            try {
                JSONObject json = JSON.parseObject(stringSet);
                // Only ret 0 parses data into ads. Any exception leaves ad null and the default
                // image is shown; this includes a missing ret unboxed to null, or an empty list
                // that makes initAd's get throw.
                if (json.getInteger("ret") == 0) {
                    ads = JSON.parseArray(
                            json.getString("data"), AppAd.class);
                    initAd();
                }
            } catch (Exception e) {
            }

        }
        // Shows the chosen ad's cover, or the bundled upgrade_bg image when no ad was chosen.
        if (ad != null) {
            ImageManager2.from(UpgradeActivity.this).displayImage(upgradeButton, ad.cover, -1, true);
        } else {
            upgradeButton.setImageResource(R.drawable.upgrade_bg);
        }
    }

    private void initView() {
        closeUpgradeButton = (RelativeLayout) findViewById(R.id.close_upgrade_button);
        upgradeButton = (ImageView) findViewById(R.id.upgrade_button);
    }

    private void initListener() {
        // 取消
        closeUpgradeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 确定
        upgradeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad != null) {
                    // Ads with no scheme, or a scheme other than the main package, are web links:
                    // device parameters are appended, the link is opened and this screen closes.
                    // Ads for the main package, and the no-ad case, go through upgradeToMainApp.
                    if (ad.scheme == null || !"com.ximalaya.ting.android".equals(ad.scheme)) {
                        String link = ad.link;
                        Uri uri = null;
                        try {
                            String deviceId = "";
                            String androidId = "";
                            TelephonyManager tm = (TelephonyManager) UpgradeActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                            deviceId = tm.getDeviceId();
                            androidId = Secure.getString(UpgradeActivity.this.getContentResolver(),
                                    Secure.ANDROID_ID);
                            HashMap<String, String> additionParams = new HashMap<String, String>();
                            additionParams.put("appid", AppDataModelManage.getInstance().getId()
                                    + "");

                            if (deviceId != null) {
                                additionParams.put("native_device_id", deviceId);
                            }

                            if (androidId != null) {
                                additionParams.put("android_id", androidId);
                            }
                            // Any exception here is swallowed and the link is opened without the
                            // suffix.
                            String requestParams = encryptGetParams(additionParams);
                            link = link + requestParams;
                        } catch (Exception e) {
                        }
                        uri = Uri.parse(link);
                        Intent in = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(in);
                        finish();
                    } else {
                        upgradeToMainApp();
                    }
                } else {
                    upgradeToMainApp();
                }
            }
        });
    }

    private void initAd() {
        // Example: with three ads and a stored index of 5, position becomes 0 and ads[0] is
        // chosen.
        if (position >= ads.size()) {
            position = 0;
        }
        ad = ads.get(position);
        // Skipped ads promote an app that is already installed. Example: three ads, the
        // main-package ad at index 2, app installed: position 2 becomes 3, the retry wraps to 0
        // and ads[0] is chosen. If ads[0] also promotes the package, position becomes 1 and ad is
        // set to null. A one-item list keeps its only ad.
        if (ad.scheme != null && "com.ximalaya.ting.android".equals(ad.scheme)) {
            if (isUpdataToApp) {
                if (ads.size() == 1) {
                    return;
                }
                position = position + 1;
                // 说听已安装时跳过说听广告，只重试一次，仍不行则不显示广告
                if (adRetryCount >= 1) {
                    ad = null;
                } else {
                    adRetryCount++;
                    initAd();
                }

            }

        }

    }

    private void upgradeNewToMainApp() {
        // 为了取包名的
        PackageInfo packageInfo = null;
        // 包管理者对象
        PackageManager pm = null;
        try {
            // 得到包管理者对象
            pm = getPackageManager();
            // 得到指定包名的应用程序信息
            packageInfo = pm.getPackageInfo(mainAppPackage, 0);
        } catch (Exception e) {
        }

        if (packageInfo == null || pm == null) {
            String link = ad.link;
            Uri uri = null;
            try {
                String deviceId = "";
                String androidId = "";
                TelephonyManager tm = (TelephonyManager) UpgradeActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
                androidId = Secure.getString(UpgradeActivity.this.getContentResolver(), Secure.ANDROID_ID);
                HashMap<String, String> additionParams = new HashMap<String, String>();
                additionParams.put("appid", AppDataModelManage.getInstance().getId() + "");
                if (deviceId != null) {
                    additionParams.put("native_device_id", deviceId);
                }
                if (androidId != null) {
                    additionParams.put("android_id", androidId);
                }
                String requestParams = encryptGetParams(additionParams);
                link = link + requestParams;
            } catch (Exception e) {
            }
            uri = Uri.parse(link);
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(in);
        } else {
            String packageName = packageInfo.packageName;
            Intent intent = new Intent();
            intent = pm.getLaunchIntentForPackage(packageName);
            startActivity(intent);
            finish();
            MobclickAgent.onEvent(UpgradeActivity.this, "open_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
        }
    }

    /**
     * 检查说听主程序是否已安装
     */
    private void isUpdataToApp() {
        // 为了取包名的
        PackageInfo packageInfo = null;
        // 包管理者对象
        PackageManager pm = null;
        // getPackageInfo throws when the package is absent; the catch leaves packageInfo null,
        // which yields false.
        try {
            // 得到包管理者对象
            pm = getPackageManager();
            // 得到指定包名的应用程序信息
            packageInfo = pm.getPackageInfo(mainAppPackage, 0);
        } catch (Exception e) {
        }

        if (packageInfo == null || pm == null) {
            isUpdataToApp = false;
        } else {
            isUpdataToApp = true;
        }
    }

    /**
     * Launches the main app when installed; otherwise installs a previously downloaded APK, or
     * starts or reuses a download through UpdateService.
     */
    private void upgradeToMainApp() {
        // 为了取包名的
        PackageInfo packageInfo = null;
        // 包管理者对象
        PackageManager pm = null;
        try {
            // 得到包管理者对象
            pm = getPackageManager();
            // 得到指定包名的应用程序信息
            packageInfo = pm.getPackageInfo(mainAppPackage, 0);
        } catch (Exception e) {
        }

        if (packageInfo == null || pm == null) {
            // The flag is reset when the APK file no longer exists, so the download code below
            // starts it again.
            if (SharedPreferencesUtil.getInstance(this).getBoolean(
                    "hasDownTingNew")) {
                // 已下载过说听新版安装包
                if (UpgradeFileUtil.existFile("ting_new")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String downFile = AppConstants.UPDATE_DIR + "" + "/"
                            + "ting_new" + ".apk";
                    intent.setDataAndType(Uri.parse("file://" + downFile),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                    MobclickAgent.onEvent(UpgradeActivity.this, "install_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
                    finish();
                    return;
                } else {
                    SharedPreferencesUtil.getInstance(this).saveBoolean(
                            "hasDownTingNew", false);
                }
            }
            // Defaults to AppConstants.mainUrl; the ad's link replaces it only when an ad was
            // chosen and no download is running.
            String url = AppConstants.mainUrl;
            if (!UpdateService.isDowning) {
                // 没下载
                if (ad != null) {
                    url = ad.link;
                }
                UpdateService.isDownloadBg = false;
                Intent intent = new Intent(UpgradeActivity.this,
                        UpdateService.class);
                // UpdateService gets the APK name and URL as extras; its static isDowning and
                // apk_name fields tell later calls what is downloading.
                intent.putExtra("apk_name", "ting_new");
                intent.putExtra("download_url", url);
                startService(intent);
            } else {
                // 正在下载

                if (!"ting_new".equals(UpdateService.apk_name)) {
                    // 正在下载其他安装包，打开网页
                    Uri uri = Uri.parse(url);
                    // url is still AppConstants.mainUrl here, because the ad link is only taken
                    // when no download runs.
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(in);
                } else {
                    // This APK is already downloading, so no second download starts; only
                    // UpdateService.isDownloadBg is cleared.
                    UpdateService.isDownloadBg = false;
                }
            }
        } else {
            // Installed: opens the package's launch intent, closes this screen and records the
            // open_ting event.
            String packageName = packageInfo.packageName;
            Intent intent = new Intent();
            intent = pm.getLaunchIntentForPackage(packageName);
            startActivity(intent);
            finish();
            MobclickAgent.onEvent(UpgradeActivity.this, "open_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
        }
    }

    private void sendSomeThingForAdClick() {
        new AsyncTask<Void, Void, AppAdSet>() {
            protected AppAdSet doInBackground(Void... params) {
                String link = ad.link;
                String result = "";
                try {
                    String deviceId = "";
                    TelephonyManager tm = (TelephonyManager) UpgradeActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getDeviceId();
                    HashMap<String, String> additionParams = new HashMap<String, String>();
                    additionParams.put("appid", AppDataModelManage.getInstance().getId()
                            + "");
                    additionParams.put("native_device_id", deviceId);
                    additionParams.put("android_id", "android_id");
                    String requestParams = encryptGetParams(additionParams);
                    link = link + requestParams;
                } catch (Exception e) {
                }
                result = new HttpUtil(UpgradeActivity.this).executeGet(link, null);
                return null;
            }

            protected void onPostExecute(AppAdSet result) {

            }

        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Moves past the ad chosen this time, so the next visit starts at the following index;
        // this value already includes any skip made by initAd.
        position++;
        SharedPreferencesUtil.getInstance(this).saveInt("AdPosition", position);
        super.onDestroy();
    }

    /**
     * 把参数拼接成附加到链接后的GET参数串
     */
    private String encryptGetParams(HashMap<String, String> params) throws NoSuchAlgorithmException {
        // Builds &key=value&... from params after adding device, version and deviceId. Null or
        // blank values are dropped from both the result and the caller's map, spaces become %20,
        // and key order follows HashMap iteration.
        String result = "&";
        params.put("device", "android");
        MyApplication app = (MyApplication) MyApplication.getMyApplicationContext();
        if (app != null) {
            params.put("version", app.getVersion());
            params.put("deviceId", app.getDeviceId_2());
        }
        List<String> paramValues = new ArrayList<String>();
        if (params != null) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) { // 遍历参数
                String key = it.next(); // KEY
                String value = params.get(key); // Value
                if (value == null || value.trim().equals("")) {              // 过滤掉value为空的key
                    it.remove();
                    params.remove(key);
                } else {
                    value = value.replaceAll(" ", "%20");
                    result += key + "=" + value + "&";
                    paramValues.add(value);
                }
            }
        }
        Collections.sort(paramValues);
        return result;
    }


}
