package com.ximalaya.subting.android.communication;

import android.content.Context;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class RequestBean {

    /**
     * 文件大小（字节）：先发 HEAD 取 Content-Length，不行再发 GET 只读响应头。失败返回 ≤0
     */
    public static long netGetFileLength(String url, Context context) {
        HttpClient client = ((MyApplication) context.getApplicationContext()).getHttpClient();
        try {
            HttpHead head = new HttpHead(url);
            HttpResponse response = client.execute(head);
            Header header = response.getFirstHeader("Content-Length");
            if (response.getStatusLine().getStatusCode() == 200 && header != null) {
                long length = Long.parseLong(header.getValue().trim());
                if (length > 0) {
                    return length;
                }
            }
        } catch (Exception e) {
            Logger.log("RequestBean", "HEAD " + url + " failed: " + e);
        }
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
                return response.getEntity().getContentLength();
            }
            return -1;
        } catch (Exception e) {
            Logger.log("RequestBean", "GET " + url + " failed: " + e);
            return -1;
        } finally {
            // 只要响应头，不读响应体
            get.abort();
        }
    }
}
