/*
 * Static helper that reads one value from the application's manifest meta-data.
 */
package com.ximalaya.subting.android.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PushUtils {

    /**
     * 读取 AndroidManifest 中 application 的 &lt;meta-data&gt;，没有时返回 null
     */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Values that are not strings, such as an integer meta-data of 123, come back as their
            // toString "123"; a missing key or a missing metaData bundle gives null.
            Object value = ai.metaData == null ? null : ai.metaData.get(metaKey);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
