/*
 * Process-wide image store with a size limit, keyed by URL and shared through ImageLoader; both
 * methods lock the instance because the access-ordered map reorders itself even on get.
 */
package com.baidu.appx.download;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Raw image bytes by URL, least recently used dropped first.
 */
public final class BitmapCache {

    private static final int maxEntries = 32;

    private static BitmapCache instance = new BitmapCache();

    /**
     * Access order true plus removeEldestEntry drops the least recently used entry once a put
     * raises the size to 33.
     */
    private final Map<String, byte[]> cache = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > maxEntries;
        }
    };

    public static BitmapCache getInstance() {
        return instance;
    }

    public final synchronized void put(byte[] data, String url) {
        cache.put(url, data);
    }

    public final synchronized byte[] get(String url) {
        return cache.get(url);
    }
}
