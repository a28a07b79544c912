/*
 * Robolectric tests that drive the settings, wake-up alarm, timed stop, storage cleanup, upgrade
 * and exit flows through the app's own activities. Each test checks what those flows leave behind:
 * started activities and services, scheduled alarms, notifications, toasts, dialogs, files and
 * shared preferences. The helpers at the end find list rows, click them, read private fields, move
 * the main looper's clock and pull matching intents from the started-activity queue. That queue is
 * consumed as it is read, so each lookup has to follow the click that caused it.
 */
package com.ximalaya.subting.android.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.Host;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.UpgradeActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.RepeatSettingActivity;
import com.ximalaya.subting.android.activity.setting.SettingActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.database.DataBaseHelper;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.play.PlayHost;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;

/** 设置、定时唤醒、定时关闭、存储空间、升级和退出 */
public class SettingTest extends Host {
    /**
     * Every check reads started activities, services, system services and preferences through this
     * one application, so an intent consumed by one step is gone for the next.
     */
    final Application app = RuntimeEnvironment.getApplication();

    // ---- 1. 设置 ----

    @Test
    public void theTopButtonOpensTheSettingsWhichOpenEachScreenAndSaveTheSwitches() throws Exception {
        MainTabActivity a = AppStart.launch();
        a.findViewById(R.id.upgrade_button).performClick();
        // started() consumes the settings intent from the top button, so later lookups only see
        // activities started after this point.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, started(".SettingActivity")).setup().get();
        assertTrue(screen(s), screen(s).contains("设置") && screen(s).contains("定时唤醒"));
        String[] opened = {".WakeUpSettingActivity", ".PlanTerminateActivity", ".UsedSpaceSizeAct", ".UpgradeActivity"};
        int[] rows = {R.id.setting_wakeup, R.id.setting_plan_terminate, R.id.setting_used_space, R.id.setting_upgrade};
        // started() skips anything queued before its match, so a row that opens the wrong screen
        // leaves opened[i] unmatched and the assert fails.
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertNotNull(opened[i], started(opened[i]));
        }
        CheckBox history = (CheckBox) s.findViewById(R.id.setting_history_cb);
        CheckBox mobile = (CheckBox) s.findViewById(R.id.setting_3g_cb);
        // Defaults are history recording on and downloads over mobile data off, and one click on
        // each flips both.
        assertTrue(history.isChecked() && !mobile.isChecked());
        history.performClick();
        mobile.performClick();
        // 播放器和 DownLoadTools 读的是这两个键
        assertFalse(prefs().getBoolean("historySwitch", true));
        assertTrue(prefs().getBoolean("is_download_enabled_in_3g", false));
    }

    @Test
    public void belowTypeFourTheSettingsAreTheFourthTabAndItsUpgradeDownloadsTheMainApp() throws Exception {
        // With a type below four the settings move into the fourth tab; finally clears the
        // property so later tests start from the default type.
        System.setProperty("subting.type", "3");
        try {
            MainTabActivity a = AppStart.launch();
            // 顶部按钮打开升级页（先略过已打开的，升级页在启动 3 秒后也会自己打开）
            while (shadowOf(app).getNextStartedActivity() != null) {
            }
            a.findViewById(R.id.upgrade_button).performClick();
            assertNotNull(started(".UpgradeActivity"));
            // Index 3 is the fourth tab, whose fragment stack is keyed tab_d; waitFor polls
            // because the tab's fragment view is created after the click.
            a.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
            assertTrue(waitFor(() -> a.mStacks.get("tab_d") != null && a.mStacks.get("tab_d").getView() != null));
            View tab = a.mStacks.get("tab_d").getView();
            // In this layout the settings lack the favourites-history row but keep the used-space
            // row, and the back arrow is hidden.
            assertTrue(screen(a), screen(a).contains("设置") && !screen(a).contains("收藏历史") && tab.findViewById(R.id.setting_used_space) != null);
            assertEquals(View.INVISIBLE, tab.findViewById(R.id.back_img).getVisibility());
            tab.findViewById(R.id.setting_wakeup).performClick();
            assertNotNull(started(".WakeUpSettingActivity"));
            tab.findViewById(R.id.setting_upgrade).performClick();
            Intent service;
            // Other services may be queued first, so the loop drains until it reaches
            // UpdateService or runs out.
            do {
                service = shadowOf(app).getNextStartedService();
            } while (service != null && !service.getComponent().getClassName().equals(UpdateService.class.getName()));
            // The update service is asked to fetch the main app from its fixed URL and store it
            // under the name ting_new.
            assertEquals(AppConstants.mainUrl, service.getStringExtra("download_url"));
            assertEquals("ting_new", service.getStringExtra("apk_name"));
        } finally {
            System.clearProperty("subting.type");
        }
    }

    // ---- 2. 定时唤醒 ----

    @Test
    public void theWakeUpAlarmIsSetRingsWhenItFiresAndEitherButtonStopsTheRing() throws Exception {
        // In the list, row 0 holds the on/off switch, row 1 the repeat days and row 2 the time.
        WakeUpSettingActivity w = Robolectric.buildActivity(WakeUpSettingActivity.class).setup().get();
        ListView list = (ListView) w.findViewById(R.id.wakeup_list);
        // row() builds a fresh view from the adapter, so this click works only because the adapter
        // binds the listener that writes isOnForWake.
        row(list, 0).findViewById(R.id.wake_switch_cb).performClick();
        assertTrue(prefs().getBoolean("isOnForWake", false));

        click(list, 1);
        Intent repeat = started(".RepeatSettingActivity");
        RepeatSettingActivity r = Robolectric.buildActivity(RepeatSettingActivity.class, repeat).setup().get();
        ListView days = (ListView) r.findViewById(R.id.repeat_list);
        for (int i = 0; i < 5; i++) {
            click(days, i); // 周一到周五
        }
        // Each day toggle sets the result at once, so the repeat screen is never closed; the
        // result is handed back to the wake-up screen by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        shadowOf(w).receiveResult(repeat, Activity.RESULT_OK, null);
        // Monday to Friday is mask 31 (bits 0 to 4), which the row shows as 工作日.
        assertEquals("工作日", rowText(list, 1));

        click(list, 2);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime followed by the positive button mimics picking 07:30; the confirmed time is
        // then shown, toasted and scheduled.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:30", rowText(list, 2));
        assertEquals("闹钟设置成功", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The expected trigger comes from the same calculation with mask 31 for the weekdays
        // chosen above.
        long at = ToolUtil.calculateAlarm(7, 30, new DaysOfWeek(31));
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each button is tested on a fresh ring: notifications are cleared first so get(0) is the
        // one this ring posts, and the next scheduled alarm is fired again.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            nm.cancelAll();
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idle(0);
            // The fired alarm reopens the wake-up screen with flag alarm; building it from that
            // intent starts the player held in its private mp field.
            Intent alarm = started(".WakeUpSettingActivity");
            assertEquals("alarm", alarm.getStringExtra("flag"));
            WakeUpSettingActivity ringing = Robolectric.buildActivity(WakeUpSettingActivity.class, alarm).setup().get();
            MediaPlayer ring = (MediaPlayer) field(ringing, "mp");
            assertTrue(ring.isPlaying());
            assertEquals("闹铃", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            // 响过后排好下一次
            assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "确定" : "取消", dialog.getButton(button).getText().toString());
            dialog.getButton(button).performClick();
            idle(0);
            // Either button must stop the player and finish the ringing screen.
            assertFalse(ring.isPlaying());
            assertTrue(ringing.isFinishing());
        }

        // 开关关着：闹钟到时不响
        row(list, 0).findViewById(R.id.wake_switch_cb).performClick();
        assertFalse(prefs().getBoolean("isOnForWake", true));
        // With the switch off the fired alarm must start no activity, so started() returns null.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
        assertNull(started(".WakeUpSettingActivity"));
    }

    @Test
    public void theRepeatLabelNamesWorkdaysWeekendsEveryDayOrTheFirstDays() {
        // Bit 0 is Monday through bit 6 Sunday: 31 is Monday to Friday, 96 Saturday and Sunday,
        // 127 all seven. 1|4 is Monday and Wednesday; adding 16 (Friday) makes three days, and the
        // label keeps the first two plus an ellipsis.
        int[] masks = {31, 96, 127, 1 | 4, 1 | 4 | 16};
        String[] labels = {"工作日", "周末", "每天", "星期一星期三", "星期一星期三..."};
        for (int i = 0; i < masks.length; i++) {
            // The mask is saved before each build so onCreate reads it, and a new activity per
            // mask keeps state from carrying over.
            prefs().saveInt("repeat_week_days", masks[i]);
            WakeUpSettingActivity w = Robolectric.buildActivity(WakeUpSettingActivity.class).setup().get();
            assertEquals(labels[i], rowText((ListView) w.findViewById(R.id.wakeup_list), 1));
        }
    }

    @Test
    public void theAlarmFallsOnTheFirstChosenDayAfterNowAtTheChosenTime() {
        Calendar now = Calendar.getInstance();
        // Calendar numbers Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday (2) to 0 and Sunday
        // (1) to 6, matching the mask bits.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The masks are no repeat, only today, only tomorrow, only yesterday, weekdays, weekend
        // and every day.
        int[] masks = {0, 1 << today, 1 << (today + 1) % 7, 1 << (today + 6) % 7, 31, 96, 127};
        // Minus one minute puts hour:minute just past, plus one just ahead, so both the same-day
        // case and the move to a later day are reached.
        for (int minutes : new int[] {-1, 1}) {
            Calendar t = Calendar.getInstance();
            t.add(Calendar.MINUTE, minutes);
            int hour = t.get(Calendar.HOUR_OF_DAY), minute = t.get(Calendar.MINUTE);
            for (int mask : masks) {
                // 从今天起逐日找第一个晚于现在、又是选中的那天的 hour:minute
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // The reference steps forward a day at a time until the candidate is after now
                // and, unless mask is 0, falls on a chosen day. Example: on a Wednesday at 10:00,
                // today is (4+5)%7 = 2; for 09:59 with mask 1<<2 today is not after now, so seven
                // steps reach next Wednesday. With mask 0 the day test is skipped, giving tomorrow
                // at 09:59.
                while (!c.after(now) || mask != 0 && !DaysOfWeek.isSet(mask, (c.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
                assertEquals(hour + ":" + minute + " mask " + mask, c.getTimeInMillis(),
                        ToolUtil.calculateAlarm(hour, minute, new DaysOfWeek(mask)));
            }
        }
    }

    // ---- 3. 定时关闭 ----

    @Test
    public void theTimedStopPausesPlaybackWhenDueAndTurningItOffCancels() throws Exception {
        // 一小时长的声音，十分钟内不会自己播完
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The timed stop needs a playing sound; the hour-long media info keeps the player in state
        // 4 until the stop fires.
        PlayHost.playFromAlbum(101);
        PlanTerminateActivity p = Robolectric.buildActivity(PlanTerminateActivity.class).setup().get();
        ListView list = (ListView) p.findViewById(R.id.plan_terminate_list);
        // Row 1 is the ten-minute choice and row 0 turns the timer off.
        click(list, 1);
        assertEquals("10分钟后停止播放", ShadowToast.getTextOfLatestToast());
        // After 599 s (9:59) playback is unchanged; 2 s more (10:01) passes the ten-minute mark,
        // and the state then reads 5.
        idle(599000);
        assertEquals(4, LocalMediaService.getInstance().getMediaPlayerState());
        idle(2000);
        assertEquals(5, LocalMediaService.getInstance().getMediaPlayerState());

        // Playback resumes, the timer is set again and cancelled, and eleven minutes (660 s) later
        // the player must still be in state 4.
        LocalMediaService.getInstance().start();
        click(list, 1);
        click(list, 0); // 关闭
        idle(660000);
        assertEquals(4, LocalMediaService.getInstance().getMediaPlayerState());
    }

    // ---- 4. 存储空间 ----

    @Test
    public void theLowDiskDialogOpensTheUsedSpaceWhichShowsAndClearsDownloadsAndCache() throws Exception {
        // Both directories are wiped and refilled so the sizes are known: 1<<20 bytes (1 MiB) of
        // downloads and 1<<19 bytes (512 KiB) of cache.
        File download = new File(StorageUtils.getInternalLocation(), "old.mp3");
        File cache = new File(AppConstants.CACHE_DIR, "old");
        for (File f : new File[] {download, cache}) {
            FileUtils.deleteQuietly(f.getParentFile());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[f == download ? 1 << 20 : 1 << 19]);
        }
        // 只剩一块：不够缓冲要播的声音
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        MainTabActivity a = AppStart.launch();
        // Starting playback runs the free-space check, which the single free block registered
        // above fails.
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, PlayHost.sounds(101), 0, a);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("磁盘空间不足")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 立即清理

        UsedSpaceSizeAct u = Robolectric.buildActivity(UsedSpaceSizeAct.class, started(".UsedSpaceSizeAct")).setup().get();
        TextView downloads = (TextView) u.findViewById(R.id.download_size_tv);
        TextView caches = (TextView) u.findViewById(R.id.cache_size_tv);
        // 1<<20 / 1048576 gives 1.00M. The cache figure is taken from the directory itself, since
        // the app may write more there, and the next line only requires the seeded 512 KiB.
        assertTrue(waitFor(() -> "下载文件  1.00M".equals(downloads.getText().toString())
                && String.format("缓存文件  %.2fM", FileUtils.sizeOfDirectory(cache.getParentFile()) / 1048576.0).equals(caches.getText().toString())));
        assertTrue(caches.getText().toString(), FileUtils.sizeOfDirectory(cache.getParentFile()) >= 1 << 19);

        // Each clear asks for confirmation and the positive button deletes; clearing the cache
        // must keep the download file, and clearing downloads removes it.
        u.findViewById(R.id.clear_cache_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "缓存文件  0.00M".equals(caches.getText().toString())));
        assertTrue(!cache.exists() && download.exists());
        u.findViewById(R.id.clear_download_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "下载文件  0.00M".equals(downloads.getText().toString())));
        assertFalse(download.exists());
    }

    // ---- 5. 升级 ----

    @Test
    public void theUpgradeOpensAfterTheAdTimeAndDownloadsThenInstallsTheMainApp() throws Exception {
        // The apk is deleted first so the download runs rather than the shortcut for an existing
        // file checked at the end.
        File apk = new File(AppConstants.UPDATE_DIR, "ting_new.apk");
        apk.delete();
        long start = SystemClock.uptimeMillis();
        AppStart.launch();
        Intent[] opened = new Intent[1];
        // The array lets the lambda keep the matched intent while waitFor polls for the upgrade
        // screen.
        assertTrue(waitFor(() -> (opened[0] = started(".UpgradeActivity")) != null));
        // app_set 的 androidAdTime 是 3 秒
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        // The ad list fetched at launch must contain upgrade1, whose cover the button carries as
        // its tag and then loads as its background.
        assertTrue(AppDataModelManage.getInstance().getUpdateAdStringSet().contains("upgrade1"));

        UpgradeActivity u = Robolectric.buildActivity(UpgradeActivity.class, opened[0]).setup().get();
        View button = u.findViewById(R.id.upgrade_button);
        assertEquals(server.getBaseUrl() + "cover/upgrade1_480x640.png", button.getTag());
        assertTrue(waitFor(() -> button.getBackground() instanceof BitmapDrawable));
        u.findViewById(R.id.close_upgrade_button).performClick();
        assertTrue(u.isFinishing());

        // A screen built without the launch intent is used for the download: its button fetches
        // the apk, then opens the installer on the file URI with the package-archive MIME type.
        UpgradeActivity v = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        v.findViewById(R.id.upgrade_button).performClick();
        Intent[] installer = new Intent[1];
        assertTrue(waitFor(() -> (installer[0] = started("ting_new.apk")) != null));
        assertEquals("file://" + apk.getPath(), installer[0].getData().toString());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // A byte comparison with the server's copy shows the whole file was written.
        try (InputStream in = new URL(server.getBaseUrl() + "apk/ting_new.apk").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        // hasDownTingNew records the finished download, which the next click relies on together
        // with the file.
        assertTrue(prefs().getBoolean("hasDownTingNew", false));

        // 再点一次：不再下载，直接打开安装界面
        v.findViewById(R.id.upgrade_button).performClick();
        Intent again = started("ting_new.apk");
        assertEquals("file://" + apk.getPath(), again.getData().toString());
        assertTrue(v.isFinishing());
        // No service was queued by the second click, so nothing was downloaded again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theUpgradeAdPositionWrapsAndSkipsTheInstalledMainApp() throws Exception {
        // There are two ads: one links to another apk and has a cover, the other carries the main
        // app package as scheme and the main app URL as link. Single quotes become double quotes
        // to form valid JSON.
        String other = server.getBaseUrl() + "apk/app1.apk?from=upgrade";
        AppDataModelManage.getInstance().setUpdateAdStringSet(String.format("{'ret':0,'data':[{'link':'%s','cover':'%scover/app1_72x72.png'},"
                + "{'scheme':'%s','link':'%s'}]}", other, server.getBaseUrl(), UpgradeActivity.mainAppPackage, AppConstants.mainUrl).replace('\'', '"'));
        prefs().saveInt("AdPosition", 2); // 超出：回到第 0 个
        ActivityController<UpgradeActivity> c = Robolectric.buildActivity(UpgradeActivity.class).setup();
        // The click opens the link with extra query parameters appended after &, including
        // appid=1.
        c.get().findViewById(R.id.upgrade_button).performClick();
        Intent link = started("app1.apk");
        assertTrue(link.getData().toString(), link.getData().toString().startsWith(other + "&") && link.getData().toString().contains("appid=1&"));
        // Teardown stores the next position, 0 + 1 = 1.
        c.pause().stop().destroy();
        assertEquals(1, prefs().getInt("AdPosition", -1)); // 下次轮到下一个

        // 主客户端已安装：跳过它的广告，下一个越界又回到第 0 个
        PackageInfo main = new PackageInfo();
        main.packageName = UpgradeActivity.mainAppPackage;
        // With the main package installed, its ad at position 1 is skipped, and position 2 is past
        // the end and wraps to 0, so the button shows app1's cover.
        shadowOf(app.getPackageManager()).installPackage(main);
        UpgradeActivity u = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertEquals(server.getBaseUrl() + "cover/app1_72x72.png", u.findViewById(R.id.upgrade_button).getTag());
    }

    // ---- 6. 退出 ----

    @Test
    public void exitFinishesTheAppReleasesItAndSetsTheReminder() throws Exception {
        // This launch returns the controller so the activity can be torn down later, which runs
        // the release path.
        ActivityController<MainTabActivity> c = AppStart.launch(new Intent());
        MainTabActivity a = c.get();
        // Back shows the exit dialog, whose positive button is labelled 退出 and finishes the
        // activity.
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        try {
            // The refused exit may surface as the exception itself or as its cause, hence both
            // checks.
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            // exitApp 的 System.exit 在这里被拒绝
            assertTrue(e.toString(), e instanceof SecurityException || e.getCause() instanceof SecurityException);
        }
        // After exit the flag is set and the service, download handler and database helper
        // instances are cleared; the last two are static fields read by reflection.
        assertTrue(MyApplication.hasExit);
        assertNull(LocalMediaService.getInstance());
        assertNull(field(DownloadHandler.class, "instance"));
        assertNull(field(DataBaseHelper.class, "instance"));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exit schedules a local reminder, recognised by its intent type local_notify.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        assertEquals("local_notify", shadowOf(reminder.operation).getSavedIntent().getStringExtra("intent_type"));
        // 明天 20:00 到 22:59 之间
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(reminder.triggerAtTime);
        long ahead = reminder.triggerAtTime - System.currentTimeMillis();
        int hour = when.get(Calendar.HOUR_OF_DAY);
        // An hour of 20 to 22 inclusive covers 20:00 through 22:59, and the two-day bound allows
        // for the current time of day.
        assertTrue(ahead > 0 && ahead < 2 * 86400000L && hour >= 20 && hour <= 22);
        // Firing the reminder must post a notification whose text starts with the inactivity
        // message.
        alarms.fireAlarm(reminder);
        idle(0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("好久没来听节目了"));
    }

    // ---- helpers ----

    /** The next activity the app started whose class or data holds the text; the others are skipped. */
    Intent started(String part) {
        // Each call consumes the queue up to and including the match. String.valueOf turns a null
        // component or data into the text null, so such intents are tested without a null check.
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (String.valueOf(i.getComponent()).contains(part) || String.valueOf(i.getData()).contains(part)) {
                return i;
            }
        }
        return null;
    }

    SharedPreferencesUtil prefs() {
        // This is the preferences store the app reads and writes, so values saved here reach the
        // activities under test.
        return SharedPreferencesUtil.getInstance(app);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a new row on each call; it is not
        // the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.wake_text_tv)).getText().toString();
    }

    static void click(ListView list, int position) {
        // The position is passed as both position and id.
        list.performItemClick(row(list, position), position, position);
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class argument means a static field, read with a null receiver; otherwise the field is
        // looked up on the object's own class, so fields declared in superclasses are not found.
        Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Runs the main looper with its clock moved on by ms. */
    static void idle(long ms) {
        // idleFor moves the looper clock forward and runs every task due by then; 0 runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
