/*
 * Exercises downloads end to end through Robolectric. Tasks are queued through
 * DownLoadTools.goDownload, as the player's button does, or directly on DownloadHandler. Checks
 * then read DownloadHandler's shared downloadList, the download table, files on disk and the
 * download tab's lists. start sets the network type before launching. The tests poll status(id),
 * which reads downloadStatus from the task in downloadList, through waitFor or the longer await.
 * change also broadcasts CONNECTIVITY_ACTION, while network alone does not. forgetCards resets
 * StorageUtils' static state after each test.
 */
package com.ximalaya.subting.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.Host;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants.InsertResult;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.play.PlayHost;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.MyFileUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 下载：从播放页和专辑页加入、进度、暂停继续、下载听 tab、网络变化、文件丢失后重新下载 */
public class DownloadTest extends Host {
    /**
     * NONE (-1) is passed to network and change to take the connection away. MOBILE and WIFI are
     * the platform's type constants.
     */
    static final int NONE = -1, MOBILE = ConnectivityManager.TYPE_MOBILE, WIFI = ConnectivityManager.TYPE_WIFI;
    /**
     * Set by start. download, tab, album and assertToast read it, so start must run first.
     */
    MainTabActivity a;

    @After
    public void forgetCards() {
        // 存储位置在 DownloadHandler 第一次启动时定下，下一个测试重新找
        StorageUtils.count = 0;
        // Both static fields are reset. Otherwise a card path that a test sets, as the
        // storage-hint test does, would carry over into the next launch.
        StorageUtils.externalDownloadPaths = new ArrayList<String>();
    }

    @Test
    public void aSoundFromThePlayerIsQueuedOnWifiAndSavedAsServed() throws Exception {
        start(WIFI);
        // The count is taken before downloading, so the check that follows measures this
        // download's report only.
        int records = records(101);
        assertEquals(InsertResult.ENUM_SUCCESS, download(101));
        // Status 4 together with one more record means the task finished and was reported.
        assertTrue(await(() -> status(101) == 4 && records(101) == records + 1));
        assertEquals(a.getString(R.string.download_successful), ShadowToast.getTextOfLatestToast());
        DownloadTask t = task(101);
        // The URL is the assertion's message. It must come from the sound's 64 entry, and a
        // sequnceId must be set.
        assertTrue(t.downLoadUrl, t.downLoadUrl.endsWith("audio/101_64.wav") && t.sequnceId != null);
        assertSaved(101);

        // A second request for the same sound is refused as a duplicate with its toast, and no
        // task is added.
        assertEquals(InsertResult.ENUM_DUMP_TASK, download(101));
        assertToast(R.string.download_duplicate);
        network(NONE);
        // Without a network, a new sound is refused before it is queued.
        assertEquals(InsertResult.ENUM_NONE_NETWORK, download(102));
        assertToast(R.string.download_none_network);
    }

    @Test
    public void onMobileDataTheDialogsDecideAndTheTabBadgeCountsWhatIsLeft() throws Exception {
        start(MOBILE);
        // On mobile data the download does not start. A dialog is shown first.
        download(102);
        assertTrue(message().contains("仅WIFI下载"));
        press(DialogInterface.BUTTON_POSITIVE); // 立即切换
        // Switching on leads to a second dialog about 3G/2G networks.
        assertTrue(waitFor(() -> message().contains("3G/2G网络")));
        press(DialogInterface.BUTTON_POSITIVE); // 继续下载
        assertTrue(await(() -> status(102) == 4));
        assertSaved(102);
        // Continuing stores the preference that allows downloads on mobile data.
        assertTrue(SharedPreferencesUtil.getInstance(a).getBoolean("is_download_enabled_in_3g", false));

        download(103);
        // With the preference already stored, only the 3G/2G dialog appears.
        assertTrue(message().contains("3G/2G网络"));
        press(DialogInterface.BUTTON_NEGATIVE); // 暂时停止：加入列表但不下载
        assertTrue(waitFor(() -> status(103) == 2));
        // The txt_noRead badge on tab 1 counts the tasks left. Here that is 103, so it shows 1.
        TextView badge = (TextView) tabs().getTabWidget().getChildTabViewAt(1).findViewById(R.id.txt_noRead);
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString())));
        settle(500);
        // After a further 500 ms nothing has been fetched for the stopped task.
        assertEquals(0, task(103).downloaded);
    }

    @Test
    public void aDownloadPausedFromTheDownloadTabResumesAndShowsLiveProgress() throws Exception {
        start(WIFI);
        download(201);
        assertTrue(await(() -> status(201) == 4));
        // Opens the first album of the download tab. Only 201 is in it so far.
        ListView sounds = album(0);
        assertEquals(1, sounds.getCount());
        download(203);
        // 进度消息让打开着的声音列表重新载入：正在下载的在前
        assertTrue(waitFor(() -> sounds.getCount() == 2 && status(203) == 1 && task(203).downloaded > 0));
        assertTrue(text(sounds, 0).contains("下载中"));
        click(sounds, 0); // 暂停
        assertTrue(waitFor(() -> status(203) == 2));
        // The file length is read at the moment of pausing. It must lie between 0 and the full
        // filesize.
        long onDisk = file(task(203)).length();
        assertTrue(onDisk > 0 && onDisk < task(203).filesize);
        assertTrue(text(sounds, 0).contains("暂停"));
        click(sounds, 0); // 继续：从已下载的长度接着下
        // The resumed run must add bytes beyond what was on disk at the pause.
        assertTrue(await(() -> task(203).downloaded > onDisk));
        // 界面线程在锁里读着列表时，下完的下载线程等它读完才给共享的列表排序
        Field lock = DownloadHandler.class.getDeclaredField("listLock");
        // listLock is private and static, so it is fetched through reflection and read with
        // get(null).
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            List<Long> held = ids(DownloadHandler.getCurrentInstance().downloadList);
            // Waits up to one minute for 203 to finish. status reads downloadStatus without taking
            // the lock.
            for (long end = Instant.now().toEpochMilli() + 60000; status(203) != 4 && Instant.now().toEpochMilli() < end; ) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            // After another 200 ms the order must still match the snapshot taken under the lock,
            // so the download thread has not sorted downloadList while the lock was held.
            assertEquals(held, ids(DownloadHandler.getCurrentInstance().downloadList));
        }
        assertTrue(await(() -> status(203) == 4));
        assertSaved(203);
        // Once the list is sorted again, the second row is 203, marked 已完成.
        assertTrue(waitFor(() -> text(sounds, 1).contains("江湖旧梦 下篇") && text(sounds, 1).contains("已完成")));
    }

    @Test
    public void aWholeAlbumIsDownloadedFromItsPage() throws Exception {
        start(WIFI);
        Bundle b = new Bundle();
        b.putLong("albumId", 3);
        // The album page is opened directly with albumId 3 instead of being reached through the
        // category screens.
        a.startFragment(SoundInAlbumFragment.class, b);
        assertTrue(waitFor(() -> {
            ListView l = (ListView) a.findViewById(R.id.listview);
            // More than three rows, headers included, means the album's sounds have arrived.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 3;
        }));
        ListView page = (ListView) a.findViewById(R.id.listview);
        // The real SDK_INT is saved and put back in finally, so a failed wait cannot leave 10 in
        // place for later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10); // API 10 的设备也用列表给的下载地址
        try {
            for (int i = 0; i < page.getHeaderViewsCount(); i++) {
                // Only header rows are searched. For header positions the adapter returns the
                // header view itself, so the click reaches the real button.
                View button = page.getAdapter().getView(i, null, page).findViewById(R.id.download_all_btn);
                if (button != null) {
                    button.performClick(); // 下载全部（随后 DownLoadTools.release）
                }
            }
            // The test waits for both tasks while SDK_INT is still 10, because they are created
            // within that window.
            assertTrue(waitFor(() -> task(301) != null && task(302) != null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(await(() -> status(301) == 4 && status(302) == 4));
        assertSaved(301);
        assertSaved(302);
        a.onBackPressed();
        ListView albums = tab();
        // Row 0 is the batch row, so two rows mean one new album: 春日来信, with both sounds counted.
        assertTrue(waitFor(() -> albums.getCount() == 2 && text(albums, 1).contains("春日来信") && text(albums, 1).contains("已下载 2 个声音")));
    }

    @Test
    public void theDownloadTabPlaysDeletesAndClearsDownloads() throws Exception {
        start(WIFI);
        download(101);
        download(102);
        assertTrue(await(() -> status(101) == 4 && status(102) == 4));
        File f102 = file(task(102));
        ListView sounds = album(0);
        assertEquals(2, sounds.getCount());
        click(sounds, 0);
        // The canonical path of the local copy must become the play source, so the tab plays the
        // file rather than the URL.
        String local = file(task(101)).getCanonicalPath();
        assertTrue(waitFor(() -> local.equals(PlayListControl.getPlayListManager().curPlaySrc)));

        // Row 1 is 102, since 101 was the row just played.
        sounds.getAdapter().getView(1, null, sounds).findViewById(R.id.download_sound_del).performClick();
        assertTrue(message().contains("删除"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> sounds.getCount() == 1 && task(102) == null));
        // Deleting removes both the file and the table row.
        assertFalse(f102.exists() || new DownloadTableHandler(a).contains(102));

        ((View) sounds.getParent()).findViewById(R.id.back_img).performClick();
        a.findViewById(R.id.img_batchMake).performClick();
        // Item 0 of the list dialog is 一键清空.
        shadowOf(dialog()).clickOnItem(0); // 一键清空
        assertTrue(message().contains("清空"));
        press(DialogInterface.BUTTON_POSITIVE);
        ListView albums = (ListView) a.findViewById(R.id.downloadsounds_list);
        // One remaining row is the batch row alone.
        assertTrue(waitFor(() -> albums.getCount() == 1 && DownloadHandler.getCurrentInstance().downloadList.isEmpty()));
        assertEquals(0, new DownloadTableHandler(a).getCount());
        // The download directory itself must be left with no entries.
        assertEquals(0, new File(StorageUtils.getCurrentDownloadLocation()).list().length);
        // 清空后下载池是新的，新任务照常下载
        download(103);
        assertTrue(await(() -> status(103) == 4 && albums.getCount() == 2));
        // 列表已空时再清空：旧池的线程也停下，之后仍一次只下一个
        DownloadHandler h = DownloadHandler.getCurrentInstance();
        // Deleting 103 leaves the list empty before delAllDownloadTask runs.
        h.delDownloadTask(task(103));
        h.delAllDownloadTask();
        download(203);
        assertTrue(await(() -> status(203) == 1));
        download(201);
        settle(300);
        // 203 holds the only running slot, so 201 is still at status 0 after 300 ms.
        assertEquals(0, status(201));
    }

    @Test
    public void networkChangesPauseAllResumeOnWifiAndAskOnMobile() throws Exception {
        start(WIFI);
        download(203);
        assertTrue(await(() -> status(203) == 1));
        download(201);
        // 201 waits at status 0 while 203 runs.
        assertTrue(await(() -> status(201) == 0));
        change(NONE);
        // Losing the network pauses the queued task as well as the running one.
        assertTrue(waitFor(() -> status(203) == 2 && status(201) == 2));

        change(MOBILE);
        // On mobile data a dialog asks whether to continue the unfinished downloads.
        assertTrue(waitFor(() -> dialog() != null && message().contains("继续未完成的下载")));
        press(DialogInterface.BUTTON_POSITIVE); // 好的
        assertTrue(waitFor(() -> status(203) == 1));
        change(NONE);
        // Losing the network again pauses both tasks once more.
        assertTrue(waitFor(() -> status(203) == 2 && status(201) == 2));

        change(WIFI);
        // On wifi both tasks continue with no dialog and finish.
        assertTrue(await(() -> status(203) == 4 && status(201) == 4));
        assertSaved(203);
        assertSaved(201);
    }

    @Test
    public void aFinishedDownloadWhoseFileIsGoneIsDeletedOrDownloadedAgain() throws Exception {
        start(WIFI);
        // Taken before downloading: a finished download adds one record and the later
        // download-again adds a second.
        int records = records(102);
        download(101);
        download(102);
        assertTrue(await(() -> status(101) == 4 && status(102) == 4 && records(102) == records + 1));
        file(task(101)).delete();
        // The files are deleted while both tasks stay recorded as finished.
        file(task(102)).delete();
        ListView sounds = album(0);
        // Row 0 is 101. Clicking a finished task whose file is gone opens the missing-file dialog.
        click(sounds, 0);
        assertTrue(waitFor(() -> dialog() != null && message().equals(a.getString(R.string.download_alert_content_soundfile_miss))));
        press(DialogInterface.BUTTON_POSITIVE); // 删除
        // Once 101 is deleted, 102 is the only row left.
        assertTrue(waitFor(() -> task(101) == null && sounds.getCount() == 1));
        assertFalse(new DownloadTableHandler(a).contains(101));

        click(sounds, 0);
        assertTrue(waitFor(() -> dialog().isShowing()));
        press(DialogInterface.BUTTON_NEGATIVE); // 重新下载：取下载地址后照新下载的样子下载
        // The second download of 102 is reported again, so records reach the starting count plus
        // two.
        assertTrue(await(() -> status(102) == 4 && records(102) == records + 2));
        assertSaved(102);
    }

    @Test
    public void resumeAllAsksFirstAndTheStorageHintIsShownOnce() throws Exception {
        File card = ShadowEnvironment.addExternalDir("card");
        // The extra directory is marked as mounted, so it counts as a usable card.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        start(MOBILE);
        // 外置存储卡：真机上 StorageUtils 从 getExternalFilesDirs 找到它，Robolectric 只给一个目录
        StorageUtils.externalDownloadPaths = Arrays.asList(new File(card, "download").getPath());
        // The preference is set, so each download shows only the 3G/2G dialog, which the negative
        // button answers.
        SharedPreferencesUtil.getInstance(a).saveBoolean("is_download_enabled_in_3g", true);
        for (long id : new long[] {101, 102}) {
            download(id);
            press(DialogInterface.BUTTON_NEGATIVE); // 暂时停止
            // Each task stops at status 2 without fetching.
            assertTrue(waitFor(() -> status(id) == 2));
        }
        int hints = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf guards against a null message. Only alert dialogs whose message
            // mentions 多个存储卡 are counted.
            hints += d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("多个存储卡") ? 1 : 0;
        }
        // Across two downloads the hint was shown exactly once.
        assertEquals(1, hints);

        // network sends no broadcast, so nothing resumes by itself until resumeAll is called.
        network(WIFI);
        DownLoadTools.getInstance().resumeAll();
        assertTrue(message().contains("继续所有下载任务"));
        press(DialogInterface.BUTTON_POSITIVE); // 全部继续
        assertTrue(await(() -> status(101) == 4 && status(102) == 4));
        assertSaved(102);

        // 没有网络：只提示，主页面在后台（mTopActivity 为空）时也一样
        network(NONE);
        MyApplication.mTopActivity = null;
        Dialog last = dialog();
        DownLoadTools.getInstance().resumeAll();
        assertTrue(waitFor(() -> a.getString(R.string.download_none_network).equals(ShadowToast.getTextOfLatestToast())));
        // The latest alert dialog is still the earlier one, so no new dialog was opened.
        assertEquals(last, dialog());
    }

    @Test
    public void insertResultsOnEachPath() throws Exception {
        start(WIFI);
        DownloadHandler h = DownloadHandler.getCurrentInstance();
        // An empty list is rejected before any network or storage check.
        assertEquals(InsertResult.ENUM_EMPTY_LIST, h.insertAll(new ArrayList<DownloadTask>()));
        network(NONE);
        assertEquals(InsertResult.ENUM_NONE_NETWORK, h.insert(new DownloadTask(PlayHost.sounds(101).get(0))));
        // A task refused for lack of network is stored neither in the table nor in the handler.
        assertFalse(new DownloadTableHandler(a).contains(101) || h.containsTask(101));
        // Removing external storage makes the next insert fail with ENUM_NO_SDCARD.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        network(WIFI);
        assertEquals(InsertResult.ENUM_NO_SDCARD, download(101));
        // 0 makes assertToast expect the enum's name, since this toast has no string resource.
        assertToast(0);
        assertNull(task(101));
    }

    @Test
    public void aTaskResumesFromTheLengthOnDiskRunsAgainAfterAShortStreamAndKeepsItsProgress() throws Exception {
        start(WIFI);
        download(102);
        assertTrue(await(() -> status(102) == 4));
        ListView sounds = album(0); // 打开着的声音列表收到每个进度消息
        // Size of the served file in bytes. Byte i holds (byte) i.
        final int n = 300000;
        List<String> ranges = new CopyOnWriteArrayList<String>();
        // One mode is taken per GET, in order. HEAD requests take none, and an empty queue gives
        // mode "".
        ConcurrentLinkedQueue<String> modes = new ConcurrentLinkedQueue<String>(Arrays.asList("hold", "short", "fail", "tail", "whole", "short", "short"));
        // gates[0] releases the held stream of "hold", and gates[1] releases the held end of
        // "tail".
        CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1)};
        // 测试用的源：n 个字节 (byte) i。GET 依次：发 64 KB 后等；只发所要的一半；500；发完后等了再结束；
        // 不理 Range，发整个文件 (200)；两次只发所要的一半
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            String mode = "HEAD".equals(ex.getRequestMethod()) ? "head" : modes.isEmpty() ? "" : modes.poll();
            // Every non-digit is stripped from the Range header. For the open-ended form,
            // bytes=65536- gives 65536. A missing header, or mode "whole", starts at 0.
            int from = range == null || mode.equals("whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (!mode.equals("head")) {
                // Records each GET's Range header, null included, for the final sequence check.
                ranges.add(range);
            }
            if (mode.equals("head") || mode.equals("fail")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
                // HEAD gets 200 and the length with no body. "fail" gets 500. A length of -1 sends
                // no body.
                ex.sendResponseHeaders(mode.equals("head") ? 200 : 500, -1);
                ex.close();
                return;
            }
            if (!mode.equals("whole")) {
                // Only partial answers carry Content-Range. For example, from 0 gives bytes
                // 0-299999/300000.
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (n - 1) + "/" + n);
            }
            // "whole" sends 200 with a fixed length of n, whatever Range asked for. Other modes
            // send 206 with length 0, which HttpServer streams chunked.
            ex.sendResponseHeaders(mode.equals("whole") ? 200 : 206, mode.equals("whole") ? n : 0);
            try (OutputStream out = ex.getResponseBody()) {
                // "short" stops halfway through the remaining bytes. From 0 it sends 150000 of
                // 300000, and from 100000 it stops at 200000.
                for (int i = from; i < (mode.equals("short") ? from + (n - from) / 2 : n); i++) {
                    out.write(i);
                    // "hold" pauses after byte from + 65535, which is the 65536th byte sent.
                    // "tail" pauses after the last byte.
                    if (mode.equals("hold") && i == from + 65535 || mode.equals("tail") && i == n - 1) {
                        out.flush();
                        // Waits at most 10 seconds, so a gate that is never opened only delays the
                        // handler.
                        gates[mode.equals("hold") ? 0 : 1].await(10, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        origin.start();
        try {
            DownloadTask t = new DownloadTask(PlayHost.sounds(101).get(0));
            // A new URL also changes the file name that file() derives through md5.
            t.downLoadUrl = "http://localhost:" + origin.getAddress().getPort() + "/101.wav";
            DownloadHandler h = DownloadHandler.getCurrentInstance();
            h.insert(t);
            // 65536 is the amount "hold" sends before it waits.
            assertTrue(waitFor(() -> t.downloaded >= 65536));
            h.pauseDownload(t);
            // Pauses while the server is holding, then releases it so the first request can end.
            gates[0].countDown();
            assertTrue(waitFor(() -> t.downloadStatus == 2));
            long onDisk = file(t).length();
            assertTrue(onDisk >= 65536 && onDisk < n);
            // 接着下，流只来了一半：删掉文件重试，重试遇到 500 暂停
            h.resume(t);
            // Three GETs so far: hold, the short resume, and the 500 retry, which leaves the task
            // paused.
            assertTrue(waitFor(() -> ranges.size() == 3 && t.downloadStatus == 2));
            // 再次运行的任务写进新打开的文件；最后一块到了就标为完成，列表处理完进度消息后流才结束
            h.resume(t);
            // The fourth GET is "tail". The task must be complete and listed, two rows with 102,
            // while the server still holds the stream open.
            assertTrue(waitFor(() -> t.downloadStatus == 4 && sounds.getCount() == 2));
            settle(300);
            gates[1].countDown();
            settle(500);
            // The first run asked from 0 and the resume from the length on disk. The retry and the
            // next run both asked from 0, after the file was deleted.
            assertEquals(Arrays.asList("bytes=0-", "bytes=" + onDisk + "-", "bytes=0-", "bytes=0-"), ranges);
            byte[] whole = new byte[n];
            for (int i = 0; i < n; i++) {
                // The expected file: every byte equals its index cast to byte, so index 256 holds
                // 0 and index 300 holds 44.
                whole[i] = (byte) i;
            }
            assertArrayEquals(whole, Files.readAllBytes(file(t).toPath()));

            // 文件只剩前一部分，服务端不理 Range 发来整个文件：从头写，一次下完
            try (RandomAccessFile part = new RandomAccessFile(file(t), "rw")) {
                // The file is truncated to the length it had at the first pause.
                part.setLength(onDisk);
            }
            h.resume(t);
            assertTrue(waitFor(() -> t.downloadStatus == 4 && ranges.size() == 5));
            settle(300);
            // The fifth request asked for the tail but received the whole file. The file must
            // still equal the full content.
            assertEquals(Arrays.asList(5, "bytes=" + onDisk + "-"), Arrays.asList(ranges.size(), ranges.get(4)));
            assertArrayEquals(whole, Files.readAllBytes(file(t).toPath()));
            // 流又一次断在中途：重试一次后存为失败，不再一次次重连
            file(t).delete();
            h.resume(t);
            assertTrue(waitFor(() -> ranges.size() == 7 && t.downloadStatus == 2));
            settle(300);
            // GET six and seven were both "short" from 0. The task then stays paused, and no
            // eighth request comes within 300 ms.
            assertEquals(7, ranges.size());
        } finally {
            // Stopping with delay 0 closes the server at once, even when an assertion fails.
            origin.stop(0);
        }
    }

    @Test
    public void unfinishedTasksSortByStateAndFinishedOnesByOrderInTheirAlbum() throws Exception {
        start(WIFI);
        DownloadHandler h = DownloadHandler.getCurrentInstance();
        int[][] tasks = {{1, 0, 0, 0}, {2, -1, 0, 0}, {3, 2, 0, 0}, {4, 1, 0, 0}, {5, 3, 0, 0},
                {11, 4, 3, 9}, {21, 4, 9, 0, 8}, {12, 4, 1, 5}, {13, 4, 1, 2}}; // trackId, 状态, 专辑中的序号, 创建时间[, 专辑，默认 7]
        for (int[] v : tasks) {
            DownloadTask t = new DownloadTask();
            t.trackId = v[0];
            t.downloadStatus = v[1];
            t.orderNum = v[2];
            t.create_at = v[3];
            t.albumId = v.length > 4 ? v[4] : 7;
            h.downloadList.add(t);
        }
        // Traced by status, the unfinished order 3, 4, 1, 5, 2 is 2, 1, 0, 3, -1.
        assertEquals(Arrays.asList(3L, 4L, 1L, 5L, 2L), ids(h.getSortedUnfinishedDownloadList()));
        // 另一专辑的任务夹在中间，本专辑的仍按序号排好
        assertEquals(Arrays.asList(13L, 12L, 11L, 21L), ids(h.getSortedFinishedDownloadList()));
        // The page list puts the unfinished tasks in ascending status, -1 through 3, then the
        // finished order from the line above.
        assertEquals(Arrays.asList(2L, 1L, 4L, 3L, 5L, 13L, 12L, 11L, 21L), ids(h.getDownloadPageList()));
    }

    @Test
    public void aDeletedTaskThatWasQueuedNeverRuns() throws Exception {
        start(WIFI);
        download(203);
        assertTrue(await(() -> status(203) == 1));
        download(201);
        // 201 stays queued at status 0 behind the running 203.
        assertTrue(await(() -> status(201) == 0 && status(203) == 1));
        DownloadTask t = task(201);
        DownloadHandler.getCurrentInstance().delDownloadTask(t);
        assertTrue(await(() -> status(203) == 4));
        settle(500);
        assertNull(task(201));
        // The deleted task never ran: it has no table row and no file.
        assertFalse(new DownloadTableHandler(a).contains(201) || file(t).exists());
    }

    @Test
    public void aDownloadListSavedOnTheCardIsReadBackWhenTheTableIsEmpty() throws Exception {
        DownloadTask saved = new DownloadTask(PlayHost.sounds(201).get(0));
        // The list is written to storage before launch, while the download table is still empty.
        MyFileUtils.writeDownloadSoundToSD(JSON.toJSONString(Arrays.asList(saved)));
        start(WIFI);
        assertEquals(saved.title, task(201).title);
        // The task that is read back is restored as paused, status 2.
        assertEquals(2, status(201));
    }

    // ---- 帮手 ----

    void start(int type) throws Exception {
        // The network type is set before launching, so the app sees it at startup.
        network(type);
        a = AppStart.launch();
    }

    /** 等下载（大文件在忙碌的机器上要十几秒）：最多一分钟 */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // At most six rounds of waitFor. The first round that succeeds returns true.
        for (int i = 0; i < 6; i++) {
            if (waitFor(condition)) {
                return true;
            }
        }
        return false;
    }

    /** 网络变了：系统发出 CONNECTIVITY_ACTION */
    static void change(int type) {
        network(type);
        // Receivers of CONNECTIVITY_ACTION react only to this broadcast, not to network alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Downloads the served bytes again, for comparison with the saved file.
            return in.readAllBytes();
        }
    }

    /** 同播放页的下载按钮 */
    InsertResult download(long id) throws Exception {
        DownLoadTools tools = DownLoadTools.getInstance();
        InsertResult result = tools.goDownload(new DownloadTask(PlayHost.sounds(id).get(0)), a.getApplicationContext());
        // release is called after every goDownload, as the album page does after 下载全部.
        tools.release();
        return result;
    }

    static DownloadTask task(long id) {
        // Scans the live shared list and returns the first task with this trackId, or null.
        for (DownloadTask t : DownloadHandler.getCurrentInstance().downloadList) {
            if (t.trackId == id) {
                return t;
            }
        }
        return null;
    }

    /** 服务端收到的这个声音的下载统计次数 */
    static int records(long id) {
        // Counts how often this id appears among the server's recorded track ids.
        return Collections.frequency(server.getRecordedTrackIds(), id);
    }

    static int status(long id) {
        DownloadTask t = task(id);
        // -9 marks a missing task and differs from every status these tests use.
        return t == null ? -9 : t.downloadStatus;
    }

    static File file(DownloadTask t) {
        // The saved file name is the md5 of downLoadUrl inside downloadLocation.
        return new File(t.downloadLocation, ToolUtil.md5(t.downLoadUrl));
    }

    static void assertSaved(long id) throws Exception {
        // The file must equal what the URL serves, byte for byte.
        assertArrayEquals(get(task(id).downLoadUrl), Files.readAllBytes(file(task(id)).toPath()));
    }

    void assertToast(int resId) throws Exception {
        // 0 selects the name of ENUM_NO_SDCARD, since that toast text comes from the enum.
        String text = resId == 0 ? InsertResult.ENUM_NO_SDCARD.getName() : a.getString(resId);
        assertTrue(waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    static AlertDialog dialog() {
        // Null when no alert dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        // String.valueOf turns a missing message into the text "null", so contains checks fail
        // rather than throw.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        // Gives the button's handler 50 ms before the test continues.
        settle(50);
    }

    TabHost tabs() {
        return (TabHost) a.findViewById(android.R.id.tabhost);
    }

    /** 下载听 tab 的专辑列表（第 0 行是批量操作） */
    ListView tab() throws Exception {
        // Tab 1 is the download tab. Its album list appears only after the switch.
        tabs().setCurrentTab(1);
        assertTrue(waitFor(() -> a.findViewById(R.id.downloadsounds_list) != null));
        return (ListView) a.findViewById(R.id.downloadsounds_list);
    }

    /** 打开下载听 tab 的第 row 个专辑，返回它的声音列表 */
    ListView album(int row) throws Exception {
        ListView albums = tab();
        assertTrue(waitFor(() -> albums.getCount() > row + 1));
        // Row 0 is the batch row, so album(0) clicks position 1.
        click(albums, row + 1);
        assertTrue(waitFor(() -> a.findViewById(R.id.download_sounds_list) != null));
        ListView sounds = (ListView) a.findViewById(R.id.download_sounds_list);
        assertTrue(waitFor(() -> sounds.getCount() > 0));
        return sounds;
    }

    static void click(ListView list, int position) throws Exception {
        // Clicks with a freshly built row, and the id comes from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle(50);
    }

    static String text(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list));
    }

    static String text(View v) {
        if (v instanceof TextView) {
            // A space follows every text, so texts from neighbouring views stay apart. Views "a"
            // and "b" give "a b ".
            return ((TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    static List<Long> ids(List<DownloadTask> list) {
        List<Long> ids = new ArrayList<Long>();
        for (DownloadTask t : list) {
            // Track ids are kept in list order, so comparing the results checks the order as well.
            ids.add(t.trackId);
        }
        return ids;
    }
}
