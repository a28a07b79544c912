/*
 * Sends blocking GET and POST requests through the HttpClient and user agent that the application
 * object supplies, and turns each reply into a string. Both public entry points go through
 * execute, which sets the User-Agent header, checks the status code and reads the body. They catch
 * every exception, log it with the method and url, and return null, so a caller only ever gets a
 * string or null. GET parameters are appended to the query string and POST parameters become a
 * form-encoded body, both converted by toPairs.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;

import com.ximalaya.subting.android.MyApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 阻塞的 GET/POST，经 MyApplication 共用的 HttpClient 发出，须在后台线程调用。
 * 成功（2xx）返回 UTF-8 的响应体，任何失败返回 null
 */
public class HttpUtil {
    private final MyApplication app;

    public HttpUtil(Context context) {
        // Casts the application context, so the app must run with MyApplication as its Application
        // class; any other class makes the constructor throw ClassCastException.
        app = (MyApplication) context.getApplicationContext();
    }

    public String executeGet(String url) {
        return executeGet(url, null);
    }

    public String executeGet(String url, Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            // Uses & when the url already has a query, so "a?x=1" plus {y=2} becomes "a?x=1&y=2";
            // keys and values are form-encoded as UTF-8.
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toPairs(params), "UTF-8");
        }
        try {
            return execute(new HttpGet(url));
        } catch (Exception e) {
            Logger.log("HttpUtil", "GET " + url + " failed: " + e);
            return null;
        }
    }

    public String executePost(String url, Map<String, String> params) {
        try {
            HttpPost post = new HttpPost(url);
            // A null map sends the POST with no body at all.
            if (params != null) {
                post.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
            }
            return execute(post);
        } catch (Exception e) {
            Logger.log("HttpUtil", "POST " + url + " failed: " + e);
            return null;
        }
    }

    private String execute(HttpUriRequest request) throws Exception {
        request.setHeader("User-Agent", app.getUserAgent());
        HttpResponse response = app.getHttpClient().execute(request);
        int code = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // Anything outside 200..299 drains the body before returning null, which frees the
        // connection the shared client holds for this response.
        if (code < 200 || code >= 300) {
            if (entity != null) {
                entity.consumeContent();
            }
            return null;
        }
        // A 2xx reply with no entity, such as 204, gives "" rather than null, so null keeps
        // meaning failure.
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }

    private static List<NameValuePair> toPairs(Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }
}
