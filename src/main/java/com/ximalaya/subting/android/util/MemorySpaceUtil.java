/*
 * Reports storage state: whether the external card is ready, through MyFileUtils, and how many
 * bytes are free on the partition holding a path.
 */
package com.ximalaya.subting.android.util;

import android.os.StatFs;

import java.io.File;

public class MemorySpaceUtil {

    /**
     * 外部存储（SD卡）是否已挂载可写
     */
    public static boolean isExternalMemoryAvailable() {
        return MyFileUtils.isSDcardPrepared();
    }

    /**
     * 文件所在分区的可用字节数，出错时为 0
     */
    public static long getAvailableMemorySize(File file) {
        try {
            StatFs stat = new StatFs(file.getPath());
            // Casting to long before multiplying keeps the count of large partitions from
            // overflowing int.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            return 0;
        }
    }
}
