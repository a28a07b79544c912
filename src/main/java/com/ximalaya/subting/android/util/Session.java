/*
 * Process-wide singleton map from string keys to any objects, created eagerly in a static field.
 */
package com.ximalaya.subting.android.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的键值存储，退出应用时清空
 */
public class Session {
    private static final Session session = new Session();

    /**
     * The synchronized wrapper makes each single call atomic, but a containsKey followed by remove
     * is still two separate steps.
     */
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public static Session getSession() {
        return session;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public void cleanUpSession() {
        values.clear();
    }
}
