/*
 * Tells whether an upgrade package has already been saved, judged only by whether its file exists;
 * size and contents are not checked.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.AppConstants;

import java.io.File;

public class UpgradeFileUtil {

    /**
     * 安装包 UPDATE_DIR/&lt;apkName&gt;.apk 是否已下载
     */
    public static boolean existFile(String apkName) {
        return new File(AppConstants.UPDATE_DIR, apkName + ".apk").exists();
    }
}
