package com.ximalaya.subting.android.transaction.proxy;

/**
 * Shared by the classes of the local stream proxy. HttpExchange and StreamProxy need no shared
 * constant yet, so it is empty.
 */
public interface HttpConstants {
}
