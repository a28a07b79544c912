/*
 * Asks the server for a file's size with an HTTP HEAD request, without downloading the body, using
 * the client that MyApplication provides.
 */
package com.ximalaya.subting.android.communication;

import android.content.Context;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;

public class RequestBean {

    /**
     * 文件大小（字节）：HEAD 请求应答的 Content-Length。失败返回 ≤0
     */
    public static long netGetFileLength(String url, Context context) {
        try {
            // The context's application must be MyApplication; otherwise the cast fails, the
            // exception is caught and the method returns -1.
            HttpResponse response = ((MyApplication) context.getApplicationContext()).getHttpClient().execute(new HttpHead(url));
            Header header = response.getFirstHeader("Content-Length");
            // Any status other than 200, or a missing header, also gives -1; a header value that
            // is not a number throws and is caught the same way.
            if (response.getStatusLine().getStatusCode() == 200 && header != null) {
                return Long.parseLong(header.getValue().trim());
            }
        } catch (Exception e) {
            Logger.log("RequestBean", "HEAD " + url + " failed: " + e);
        }
        return -1;
    }
}
