/*
 * Single place that yields the API root url, taken unchanged from AppConstants.SERVER_BASE.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.AppConstants;

public class ApiUtil {
    /**
     * 接口根地址，以 "/" 结尾
     */
    public static String getApiHost() {
        return AppConstants.SERVER_BASE;
    }
}
