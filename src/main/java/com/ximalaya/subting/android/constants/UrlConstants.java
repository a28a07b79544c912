/*
 * Holds server request URLs built from the configured base address.
 */
package com.ximalaya.subting.android.constants;

import com.ximalaya.subting.android.AppConstants;

public class UrlConstants {
    // 声音在专辑中的序号
    public static final String url_get_soundOrder_album = AppConstants.SERVER_BASE + "mobile/track/order";
}
