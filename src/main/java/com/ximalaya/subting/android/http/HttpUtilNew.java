/*
 * Wraps one shared AsyncHttpClient behind a lazily created singleton and adapts loopj's text
 * response handler to HttpCallback. get decodes the body as UTF-8 text and forwards each handler
 * stage to the callback: start, then success with the body or failure with a status and message,
 * then finish.
 */
package com.ximalaya.subting.android.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * 异步请求，须在主线程调用，回调也在主线程
 */
public class HttpUtilNew {
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * building two instances.
     */
    private static HttpUtilNew instance;

    private final AsyncHttpClient client = new AsyncHttpClient();

    public static synchronized HttpUtilNew getInstance() {
        if (instance == null) {
            instance = new HttpUtilNew();
        }
        return instance;
    }

    public void get(String url, RequestParams params, final HttpCallback callback) {
        client.get(url, params, new TextHttpResponseHandler("UTF-8") {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The exception message is preferred, and the body is passed only when there is no
                // throwable; for example, a null throwable with body "err" gives the message
                // "err".
                callback.onNetError(statusCode, throwable != null ? throwable.getMessage() : responseString);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        });
    }
}
