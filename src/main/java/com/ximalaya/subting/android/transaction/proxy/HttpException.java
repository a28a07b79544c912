package com.ximalaya.subting.android.transaction.proxy;

/**
 * An HTTP error of the local stream proxy: code is the status sent to the player, the message its
 * reason phrase.
 */
public class HttpException extends Exception {

    public final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }
}
