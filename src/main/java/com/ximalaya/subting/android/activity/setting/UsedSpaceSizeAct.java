/*
 * Storage screen: shows how many megabytes downloads and cache take up, and lets the user clear
 * either one after a confirmation dialog. Both buttons and the first load go through
 * clearAndRefresh. It deletes on a background thread, measures both folders again and posts the
 * two sizes back to the UI thread.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.MyFileUtils;
import com.ximalaya.subting.android.util.StorageUtils;

import java.io.File;

/**
 * 存储空间：显示下载文件和缓存各占多少 M，可分别清除
 */
public class UsedSpaceSizeAct extends BaseActivity {
    private TextView downloadSizeTv;
    private TextView cacheSizeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_used_space);
        initCommon();
        setTitleText("存储空间");
        downloadSizeTv = (TextView) findViewById(R.id.download_size_tv);
        cacheSizeTv = (TextView) findViewById(R.id.cache_size_tv);
        findViewById(R.id.clear_download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear("确定删除全部下载的声音？", true);
            }
        });
        findViewById(R.id.clear_cache_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear("确定清除缓存？", false);
            }
        });
        // Null means measure only, so the sizes show up on opening without anything being deleted.
        clearAndRefresh(null);
    }

    private void confirmClear(String message, final boolean isDownload) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is boxed to Boolean here; true clears downloads and false
                        // clears the cache.
                        clearAndRefresh(isDownload);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 清除 (true 下载文件，false 缓存，null 不清除) 后重新统计大小。都要遍历文件，放到后台线程
     */
    private void clearAndRefresh(final Boolean isDownload) {
        new Thread() {
            @Override
            public void run() {
                // Boolean.TRUE.equals and Boolean.FALSE.equals are used so that a null argument
                // matches neither branch instead of failing on unboxing.
                if (Boolean.TRUE.equals(isDownload)) {
                    // 经下载管理删除，下载列表、数据库和文件一起清掉
                    DownloadHandler.getInstance(getApplicationContext()).delAllDownloadTask();
                } else if (Boolean.FALSE.equals(isDownload)) {
                    // Only the entries inside the cache folder are deleted, so the folder itself
                    // stays in place; listFiles returns null when the folder is missing or cannot
                    // be read.
                    File[] files = new File(AppConstants.CACHE_DIR).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            MyFileUtils.deleteFile(file);
                        }
                    }
                }
                // Download size is measured wherever StorageUtils says downloads currently go, not
                // at a fixed path.
                final double downloadSize = MyFileUtils.getDirSize(new File(StorageUtils.getCurrentDownloadLocation()));
                final double cacheSize = MyFileUtils.getDirSize(new File(AppConstants.CACHE_DIR));
                // Views may only be touched on the UI thread, so the results are handed over with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each size is printed with two decimals and an M suffix; for example
                        // 12.345 shows as 12.35M.
                        downloadSizeTv.setText(String.format("下载文件  %.2fM", downloadSize));
                        cacheSizeTv.setText(String.format("缓存文件  %.2fM", cacheSize));
                    }
                });
            }
        }.start();
    }
}
