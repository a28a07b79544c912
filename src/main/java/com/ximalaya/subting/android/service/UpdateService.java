/*
 * Started service that downloads an APK on its own thread, shows the progress in an ongoing
 * notification, and when the download succeeds opens the package installer unless isDownloadBg is
 * set. Shared state is static: isDowning turns away a second start while a download runs, and
 * apk_name, set before the thread starts, names the target file. Once the transfer ends, whether
 * it succeeded or failed, the worker cancels the notification, clears isDowning and stops the
 * service. A failed transfer deletes the partial file and shows a toast.
 */
package com.ximalaya.subting.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包（extra "apk_name"、"download_url"）到 UPDATE_DIR/apk_name.apk，通知栏显示进度，下完打开安装界面
 */
public class UpdateService extends Service {
    private static final String CHANNEL_ID = "subting_update";
    /**
     * The same id is used for every progress update and for the final cancel, so only one download
     * notification exists.
     */
    private static final int NOTIFY_ID = 200;

    // 正在下载
    public static boolean isDowning = false;
    // 后台下载：下完不弹安装界面
    public static boolean isDownloadBg = false;
    // 正在下载的安装包名
    public static String apk_name;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives during a download is ignored together with its extras, so its
        // apk_name and url are dropped.
        if (isDowning) {
            return START_NOT_STICKY;
        }
        isDowning = true;
        apk_name = intent.getStringExtra("apk_name");
        final String url = intent.getStringExtra("download_url");
        new Thread() {
            @Override
            public void run() {
                download(url);
            }
        }.start();
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void download(String url) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from Android 8.0 (O) on and are needed there; earlier
        // versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("正在下载").setOngoing(true);
        File dir = new File(AppConstants.UPDATE_DIR);
        // Example: apk_name "ting_new" gives UPDATE_DIR/ting_new.apk.
        File apk = new File(dir, apk_name + ".apk");
        boolean success = false;
        try {
            dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // Is -1 when the server sends no length, which makes the progress below indeterminate.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Example: with total 2,000,000 and done 500,000 the percent is 25; done * 100
                    // is computed in long, so large files do not overflow.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // 百分比变了才刷新通知，避免刷得太频繁
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // The last argument makes the bar indeterminate when the length is
                        // unknown, so the stuck 0% is shown as a spinner.
                        manager.notify(NOTIFY_ID, builder.setProgress(100, percent, total <= 0)
                                .setContentText(percent + "%").getNotification());
                    }
                }
            } finally {
                // The finally block closes the streams even when a read fails; the exception then
                // reaches the catch below, which deletes the partial file.
                out.close();
                in.close();
                conn.disconnect();
            }
            success = true;
        } catch (Exception e) {
            // Deleting the partial file keeps a truncated APK from being left in UPDATE_DIR.
            apk.delete();
        }
        manager.cancel(NOTIFY_ID);
        if (success) {
            // Only the "ting_new" package is recorded in preferences, as hasDownTingNew.
            if ("ting_new".equals(apk_name)) {
                SharedPreferencesUtil.getInstance(this).saveBoolean("hasDownTingNew", true);
            }
            if (!isDownloadBg) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + apk.getPath()), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        } else {
            ToolUtil.showToast("下载失败，请稍后再试");
        }
        // Cleared only at the very end, after which a new start is accepted.
        isDowning = false;
        stopSelf();
    }
}
