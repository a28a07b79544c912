package com.ximalaya.subting.android.transaction.proxy;

/**
 * Implemented by HttpExchange, which needs no constant from it, so it is empty.
 */
public interface HttpConstants {
}
