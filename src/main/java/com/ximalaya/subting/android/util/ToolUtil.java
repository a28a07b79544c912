/*
 * Static helpers used across the app: device and version info, unit and time formatting, directory
 * creation, toasts, a blocking byte download, JPEG shrinking under 32 KB, alarm scheduling and
 * notifications. The alarm path reads hour, minute and repeat days through SharedPreferencesUtil,
 * computes the time with calculateAlarm and registers a broadcast to AlarmReceiver. Every
 * notification goes through the private notify, which creates the channel on Android O and later.
 * Each kind of notice has its own id, so a new notice replaces the last one of the same kind.
 */
package com.ximalaya.subting.android.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.setting.AlarmReceiver;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ToolUtil {
    /**
     * Channel id used on Android O and later; creating a channel that already exists again changes
     * nothing.
     */
    private static final String CHANNEL_ID = "subting";
    // 通知 id（播放服务的常驻通知用 3）
    private static final int NOTIFY_ID_ALARM = 1;
    /**
     * Ids for the alarm and play notices; download notices use 100 and above.
     */
    private static final int NOTIFY_ID_PLAY = 2;

    /**
     * 手机型号，如 "MI 2S"
     */
    public static String getPhoneVersion() {
        return Build.MODEL;
    }

    /**
     * 系统版本，如 "4.1.2"
     */
    public static String getSimpleSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        try {
            // A failed package lookup gives "" instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceToken(Context context) {
        // ANDROID_ID from secure settings, used as the device token.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isConnectToNetwork(Context context) {
        return NetworkUtils.isNetworkAvaliable(context);
    }

    /**
     * 秒数转为 "分:秒"，如 83.5 为 "01:23"
     */
    public static String toTime(double seconds) {
        // The fraction is dropped first, and minutes are not capped at 60, so 3725 seconds gives
        // "62:05".
        int total = (int) seconds;
        return String.format("%02d:%02d", total / 60, total % 60);
    }

    /**
     * 字节数转为兆字节 (1024 * 1024)，四舍五入到两位小数，如 356515 为 0.34
     */
    public static double toMegabytes(long bytes) {
        // The double quotient is rounded half up to two places, so 1572864 bytes gives 1.5 and 0
        // gives 0.0.
        return new BigDecimal(bytes / 1048576.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 更新时间（毫秒）的简短说法：刚刚、N分钟前、N小时前、N天前，一个月以上为日期
     */
    public static String convertL2DFeed(long time) {
        // Integer division floors the elapsed time, so 119 seconds counts as 1 minute and 150
        // minutes as "2小时前". A time in the future gives a negative count and falls into "刚刚".
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        } else if (minutes < 30 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        // At 30 days or more the date is shown, formatted in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    public static String md5(String str) {
        return MD5.md5(str);
    }

    public static void createAppDirectory() {
        createDirectory(AppConstants.APP_BASE_DIR);
    }

    /**
     * 目录已存在或建立成功时返回 true
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // isDirectory comes first because mkdirs returns false when nothing new was created; a
        // regular file at path makes both fail.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 弹出短提示，不需要 Context；应用已退出时不提示
     */
    public static void showToast(String msg) {
        Context context = MyApplication.getMyApplicationContext();
        if (context != null) {
            CustomToast.showToast(context, msg, 0);
        }
    }

    public static ProgressDialog createProgressDialog(Activity activity, int theme, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(activity, theme);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * 阻塞地取回 url 的内容，失败返回 null
     */
    public static byte[] loadByteArrayFromNetwork(String url) {
        HttpURLConnection conn = null;
        try {
            // Both timeouts are 20 seconds, and any status other than 200, such as 204 or 206,
            // gives null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks to end of stream and keeps everything in memory, so the whole
            // response must fit in the heap.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Logger.log("loadByteArrayFromNetwork " + url + " failed: " + e);
            return null;
        } finally {
            // disconnect runs on every path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 压成不超过 32KB 的 JPEG（微信缩略图的上限）
     */
    public static byte[] imageZoom32(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that don't decode give null rather than an exception.
        return bitmap == null ? null : imageZoom32(bitmap);
    }

    public static byte[] imageZoom32(Bitmap bitmap) {
        final int max = 32 * 1024;
        int quality = 90;
        byte[] result = compress(bitmap, quality);
        // 先降质量，到 30 仍过大就缩小尺寸
        while (result.length > max) {
            if (quality > 30) {
                // Quality goes 90, 70, 50, 30; after that each pass keeps quality 30 and scales to
                // three quarters, so 800x600 becomes 600x450 and then 450x337.
                quality -= 20;
            } else {
                // Math.max keeps both sides at least 1 pixel, since createScaledBitmap rejects a
                // zero width or height.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4), Math.max(1, bitmap.getHeight() * 3 / 4), true);
            }
            result = compress(bitmap, quality);
        }
        return result;
    }

    private static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent areas lose their transparency in the output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * 下一次 hour:minute 的时刻（毫秒）：今天的还没到就是今天，并落在 days 设定的某一天上；没有设定任何一天时就是下一次 hour:minute
     */
    public static long calculateAlarm(int hour, int minute, DaysOfWeek days) {
        Calendar c = Calendar.getInstance();
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        // Moves to tomorrow when the time has passed or equals the current minute: at 08:30 an
        // alarm for 08:30 goes to tomorrow, while 08:31 stays today.
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Zeroing seconds and milliseconds makes the alarm fire at the start of the minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // getNextAlarm is given the candidate day; a positive result pushes the alarm that many
        // more days, and zero or less keeps it.
        int addDays = days.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_YEAR, addDays);
        }
        return c.getTimeInMillis();
    }

    /**
     * 闹钟响过后按保存的时间和重复日重新设定下一次（与闹钟设置页同一个 PendingIntent）
     */
    public static void setNextAlarm(Context context) {
        SharedPreferencesUtil preferenceUtil = SharedPreferencesUtil.getInstance(context);
        // The -1 defaults stand for an alarm that was never saved, and then nothing is scheduled.
        int hour = preferenceUtil.getInt(PreferenceConstants.ALARM_HOUR, -1);
        int minute = preferenceUtil.getInt(PreferenceConstants.ALARM_MINUTE, -1);
        if (hour < 0 || minute < 0) {
            return;
        }
        // Repeat days are stored as a single int, 0 when absent, and passed to DaysOfWeek
        // unchanged.
        DaysOfWeek days = new DaysOfWeek(preferenceUtil.getInt(PreferenceConstants.REPEAT_DAYS, 0));
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("intent_type", "wake_up");
        // AlarmManager.set with an equal PendingIntent replaces the earlier alarm instead of
        // adding a second one.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time from calculateAlarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calculateAlarm(hour, minute, days), pIntent);
    }

    /**
     * 闹钟通知
     */
    public static void makeNotification(Context context, String ticker, String title, String content) {
        notify(context, NOTIFY_ID_ALARM, ticker, title, content);
    }

    /**
     * 播放相关的提示通知
     */
    public static void makePlayNotification(Context context, String ticker, String title, String content) {
        notify(context, NOTIFY_ID_PLAY, ticker, title, content);
    }

    /**
     * 下载相关的提示通知，source 区分来源（同一来源的通知互相替换）
     */
    public static void makeDownloadNotification(Context context, String ticker, String title, String content, int source) {
        // Offsetting by 100 keeps download notices apart from ids 1 to 3, so source 0 gives 100
        // and source 3 gives 103.
        notify(context, 100 + source, ticker, title, content);
    }

    private static void notify(Context context, int id, String ticker, String title, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "提示", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, MainTabActivity.class);
        // NEW_TASK lets the launch start from a non-Activity context, and REORDER_TO_FRONT brings
        // an existing MainTabActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The notification id is also the PendingIntent request code, so each kind keeps its own
        // intent. FLAG_UPDATE_CURRENT refreshes that intent, FLAG_IMMUTABLE supplies the
        // mutability flag newer Android versions demand, and auto-cancel removes the notice on
        // tap.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.getNotification());
    }
}
