/*
 * Keeps track of where downloads can go. determineStorageUtils scans removable volumes and caches
 * their download paths and a total count in static fields, which isExternalSDcardAvaliable and
 * cleanAllDownloadFiles then read. The current location comes from the download_location
 * preference and falls back to INTERNAL_DOWNLOAD_DIR. Until determineStorageUtils runs, the
 * external list is empty and count is 0.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.PreferenceConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载位置：内置存储（主外部存储）上的 INTERNAL_DOWNLOAD_DIR，以及外置SD卡上应用专属目录下的 download
 */
public class StorageUtils {
    // 可用的下载位置个数，determineStorageUtils 之后才有值
    public static int count = 0;
    // 外置SD卡上的下载目录
    public static List<String> externalDownloadPaths = new ArrayList<String>();

    public static synchronized void determineStorageUtils() {
        // Builds into a local list and assigns it in one step, rather than filling the shared
        // field in place.
        List<String> paths = new ArrayList<String>();
        Context context = MyApplication.getMyApplicationContext();
        // Below LOLLIPOP, or with no application context, no removable volume is listed.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] dirs = context.getExternalFilesDirs(null);
            // 第 0 个是主外部存储（内置），其余是可移除的外置存储
            for (int i = 1; i < dirs.length; i++) {
                // Volumes that are absent (null entry) or not mounted read-write are skipped.
                if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                    paths.add(new File(dirs[i], "download").getPath());
                }
            }
        }
        externalDownloadPaths = paths;
        // For example, a mounted internal card plus one mounted removable card gives 1 + 1 = 2.
        count = (isInternalSDcardAvaliable() ? 1 : 0) + paths.size();
    }

    public static String getInternalLocation() {
        return AppConstants.INTERNAL_DOWNLOAD_DIR;
    }

    /**
     * 用户选定的下载目录（偏好 download_location），未选时为内置存储
     */
    public static String getCurrentDownloadLocation() {
        String location = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).getString(PreferenceConstants.DOWNLOAD_LOCATION);
        // A missing preference reads as "" and counts as blank, so it maps to the internal
        // location.
        return Utilities.isBlank(location) ? getInternalLocation() : location;
    }

    public static void checkAndMakeDownloadFolder() {
        ToolUtil.createDirectory(getCurrentDownloadLocation());
    }

    /**
     * 目录存在（或能建立）并且可写
     */
    public static boolean isDirAvaliable(String path) {
        if (Utilities.isBlank(path)) {
            return false;
        }
        return ToolUtil.createDirectory(path) && new File(path).canWrite();
    }

    public static boolean isInternalSDcardAvaliable() {
        return MyFileUtils.isSDcardPrepared();
    }

    public static boolean isExternalSDcardAvaliable() {
        for (String path : externalDownloadPaths) {
            // Asks for the mount state of the volume holding each path's parent, which is the
            // app's files directory on that card.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(path).getParentFile()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 内置存储的剩余字节数，未挂载时为 0
     */
    public static long getInternalSDcardFreeSize() {
        return isInternalSDcardAvaliable() ? MemorySpaceUtil.getAvailableMemorySize(Environment.getExternalStorageDirectory()) : 0;
    }

    /**
     * 删除所有下载位置中的已下载文件
     */
    public static void cleanAllDownloadFiles() {
        List<String> locations = new ArrayList<String>(externalDownloadPaths);
        locations.add(getInternalLocation());
        // The user's chosen location is added only if not already listed, so a custom directory is
        // also emptied and none is walked twice.
        if (!locations.contains(getCurrentDownloadLocation())) {
            locations.add(getCurrentDownloadLocation());
        }
        for (String location : locations) {
            // listFiles gives null for a missing or unreadable directory, which is then skipped.
            File[] files = new File(location).listFiles();
            if (files != null) {
                for (File file : files) {
                    MyFileUtils.deleteFile(file);
                }
            }
        }
    }
}
