/*
 * Abstract receiver that HttpUtilNew.get forwards each stage of one request to; subclasses
 * implement all four stages.
 */
package com.ximalaya.subting.android.http;

/**
 * HttpUtilNew 的回调，都在主线程调用：onStart，然后 onSuccess 或 onNetError，最后 onFinish
 */
public abstract class HttpCallback {

    public abstract void onStart();

    public abstract void onSuccess(String json);

    public abstract void onNetError(int errorCode, String message);

    public abstract void onFinish();
}
