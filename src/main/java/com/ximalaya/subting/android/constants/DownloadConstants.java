/*
 * Lists the possible outcomes of adding sounds to the download queue, each carrying the message
 * shown to the user.
 */
package com.ximalaya.subting.android.constants;

public class DownloadConstants {

    /**
     * 加入下载队列的结果，getName() 是提示给用户的文字
     */
    public enum InsertResult {
        ENUM_SUCCESS("已加入下载队列"),
        ENUM_NONE_NETWORK("没有可用网络"),
        ENUM_SAVE_FAILED("加入下载列表失败"),
        ENUM_EMPTY_LIST("下载列表为空"),
        ENUM_NO_SDCARD("未检测到SD卡，无法下载"),
        ENUM_DUMP_TASK("该声音已在下载列表中");

        private final String name;

        InsertResult(String name) {
            this.name = name;
        }

        /**
         * Returns the user-facing text, not the constant's name() identifier.
         */
        public String getName() {
            return name;
        }
    }
}
