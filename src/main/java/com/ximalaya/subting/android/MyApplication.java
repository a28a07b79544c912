/*
 * Application object for the whole process. It holds one lazily built, thread-safe HTTP client,
 * cached identity strings (user agent, version and device token), and a static pointer to the
 * foreground activity. initApp runs once per launch while hasExit is true: it fills the caches,
 * builds the client, creates the app directory, prepares storage and the database, starts the
 * playback service and records a start-up event. Activities set and clear mTopActivity on resume
 * and pause, and the static helpers fall back from it to the main tab activity. exitApp reverses
 * initApp: it schedules a reminder alarm, releases player, play list, downloads and database, then
 * ends the process.
 */
package com.ximalaya.subting.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.setting.AlarmReceiver;
import com.ximalaya.subting.android.database.DataBaseHelper;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.SoundListenRecord;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;

import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;

import java.io.File;

import java.util.Calendar;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MyApplication extends Application {

    /**
     * Starts true so the first initApp call runs; initApp sets it false so later calls return at
     * once, and exitApp sets it true again.
     */
    public static boolean hasExit = true;

    /**
     * Set by onCreate only while still null, replaced by initApp and cleared by exitApp;
     * getMyApplicationContext returns it as its last fallback.
     */
    private static MyApplication instance;
    // 手机和os版本信息（作为User-Agent发送到服务器）
    private String userAgent;
    // 软件版本
    private String version;
    private String deviceId;

    public int flagShareToWX;

    /**
     * Guarded by this object's monitor: getHttpClient creates it on demand, and shutdownHttpClient
     * shuts it and sets it to null, so the next getHttpClient builds a fresh client.
     */
    private HttpClient httpClient;
    /**
     * Milliseconds, used for the pool wait, connect and socket read timeouts, so each step may
     * take up to 20 seconds.
     */
    private final int timeout = 20000;

    // 该值在Activity的onResume、onPause回调函数中赋值
    public static Activity mTopActivity;

    /**
     * Builds only when the field is null or empty; initApp already stores the "ting/" form, so
     * this form with the app id is used only if this runs before initApp.
     */
    public String getUserAgent() {
        if (userAgent == null || "".equals(userAgent)) {
            userAgent = "ting_subapp_" + AppDataModelManage.getInstance().getId() + "/" + ToolUtil.getPhoneVersion() + "/" + ToolUtil.getSimpleSystemVersion() + "/"
                    + ToolUtil.getVersionName(this);
        }

        return userAgent;
    }

    public String getVersion() {
        if (version == null || "".equals(version)) {
            version = getString(R.string.version);
        }

        return version;
    }

    /**
     * Caches the device token on first use; a null or empty token is fetched again on the next
     * call.
     */
    public String getDeviceId_2() {
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = ToolUtil.getDeviceToken(this);

        }
        return deviceId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the first instance; initApp may replace it later.
        if (instance == null)
            instance = this;
    }

    /**
     * Shuts the client down on a background thread so the main thread does not block on the
     * synchronized shutdown; the next getHttpClient call builds a new one.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        new Thread(new Runnable() {

            @Override
            public void run() {
                shutdownHttpClient();
            }
        }).start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        new Thread(new Runnable() {

            @Override
            public void run() {
                shutdownHttpClient();
            }
        }).start();
    }

    /**
     * HTTP/1.1 client over a thread-safe pooled connection manager, so many threads can share the
     * one instance. Stale checking is off, so a pooled connection the server has closed shows up
     * only when a request on it fails.
     */
    private HttpClient createHttpClient() {
        final HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.useExpectContinue(params);

        ConnManagerParams.setTimeout(params, timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpClientParams.setRedirecting(params, true);

        // The default user agent is the class name; the value from getUserAgent is not applied
        // here.
        HttpProtocolParams.setUserAgent(params, MyApplication.class.getName());

        // Schemes
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If the SSL factory cannot be made, the error is only logged and just the http scheme
        // stays registered.
        try {
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslFactory, 443));
        } catch (Exception e) {
            Logger.log("创建httpclient 发生错误" + Logger.getLineInfo());
        }

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(cm, params);
        // Retries a failed request up to five times, but not one whose request was already fully
        // sent.
        defaultHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
        return defaultHttpClient;
    }

    /**
     * Synchronized with getHttpClient so a shutdown cannot interleave with a creation; a null
     * client or connection manager makes it do nothing.
     */
    private synchronized void shutdownHttpClient() {
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        return httpClient;
    }

    /**
     * 第一次启动程序时需要创建的目录
     */
    private void createDirs() {
        // Acts only when external storage is mounted; the base directory and its parents are
        // created if absent and the mkdirs result is ignored.
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File sdFolder = Environment.getExternalStorageDirectory();
            if (!sdFolder.exists()) { // 判断sd卡是否可读
                Logger.e(getClass().getName(), "sdcard not use!");
            } else {
                File file = new File(AppConstants.APP_BASE_DIR);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
    }

    /**
     * Guarded by hasExit, so repeat calls in one session do nothing. The static instance is taken
     * from the parameter, while the caches and client are filled on this object.
     */
    public void initApp(MyApplication instance) {
        if (!hasExit)
            return;

        hasExit = false;
        MyApplication.instance = instance;
        mTopActivity = null;
        // This form stays in place, since getUserAgent rebuilds only when the field is empty.
        userAgent = "ting/" + ToolUtil.getPhoneVersion() + "/" + ToolUtil.getSimpleSystemVersion() + "/" + ToolUtil.getVersionName(this);
        version = getString(R.string.version);
        deviceId = ToolUtil.getDeviceToken(this);
        httpClient = createHttpClient();
        // 创建程序的目录
        createDirs();

        StorageUtils.determineStorageUtils();
        DataBaseHelper.cleanOnAppStart(this);

        startService(LocalMediaService.getIntent(instance));// 启动音频播放服务
        MobclickAgent.onEvent(instance, "start_up", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
    }

    /**
     * Application context of the top activity if it is not finishing, else of the main tab
     * activity if it exists and is not finishing, else the stored instance.
     */
    public static final Context getMyApplicationContext() {
        return isTopActivityAvaliable() ? mTopActivity.getApplicationContext() : (MainTabActivity.mainTabActivity != null && !MainTabActivity.mainTabActivity
                .isFinishing()) ? MainTabActivity.mainTabActivity.getApplicationContext() : instance;
    }

    public static final boolean isTopActivityAvaliable() {
        return mTopActivity != null && !mTopActivity.isFinishing();
    }

    /**
     * Schedules one wake-up alarm for AlarmReceiver, seven days ahead when the "local_notify"
     * preference is true and one day ahead otherwise, at a random time from 20:00 to 22:59.
     * Example: random values 1 and 30 give 21:30:00. The fixed request code with
     * FLAG_UPDATE_CURRENT yields the same pending intent on each call, so a new alarm replaces the
     * previous one.
     */
    private void setLocalNotify() {
        SharedPreferences preferences = this.getSharedPreferences("ting_data", Context.MODE_PRIVATE);
        boolean delay = preferences.getBoolean("local_notify", false);

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("intent_type", "local_notify");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        if (delay) {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Random random = new Random(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, random.nextInt(3) + 20);
        calendar.set(Calendar.MINUTE, random.nextInt(60));
        calendar.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Same order as getMyApplicationContext, but with no live activity the result is null.
     */
    public static Activity getAvaliableActivity() {
        return isTopActivityAvaliable() ? mTopActivity : (MainTabActivity.mainTabActivity != null && !MainTabActivity.mainTabActivity.isFinishing()) ? MainTabActivity.mainTabActivity
                : null;
    }

    /**
     * 退出应用 清理掉所有 播放,更新,资源,声音记录、数据库等资源
     */
    public void exitApp() {
        hasExit = true;

        // The alarm is handled by the system, so it still fires after the process exits below.
        setLocalNotify();
        cleanStaticVars();

        Session.getSession().cleanUpSession();
        SoundListenRecord.getSoundListenRecord(this).onDestory();
        LocalMediaService.releaseOnExit();
        PlayListControl.releaseOnExit();
        DownloadHandler.releaseOnExit();
        DataBaseHelper.releaseOnExit();

        // Ends the process, so nothing after exitApp runs and every static field starts fresh on
        // the next launch.
        System.exit(0);
    }

    private void cleanStaticVars() {
        instance = null;
    }

    /**
     * Releases only playback and the play list; downloads and the database stay open.
     */
    public final void cleanOnLogout() {
        LocalMediaService.releaseOnLogout();
        PlayListControl.releaseOnLogout();
    }

    public String getDevice() {
        return "android";
    }

    /**
     * Does nothing without a live top activity. Otherwise, on that activity's UI thread, it posts
     * a notification and then shows a dialog with a single dismiss button.
     */
    public static void showReminderDialog(final String dialogTitle, final String dialogContent) {
        if (isTopActivityAvaliable()) {
            mTopActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 后台发通知,source :4
                    String title = AppDataModelManage.getInstance().getTitle();
                    Context appCtx = getMyApplicationContext();
                    if (appCtx != null) {
                        ToolUtil.makeDownloadNotification(appCtx, title, dialogTitle, dialogContent, 4);

                        // Checked again because onPause can clear the pointer before this runnable
                        // runs.
                        if (mTopActivity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mTopActivity);
                            builder.setTitle(dialogTitle).setMessage(dialogContent).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                }
            });
        }
    }
}
