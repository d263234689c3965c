/*
 * Wrapper over a support LruCache keyed by string. The default sizeOf counts each entry as one, so
 * the cache holds at most maxObjectsCount objects.
 */
package ru.ralvavio.iam.api;

import android.support.v4.util.LruCache;

public class MemCache {

    private final LruCache<String, Object> cache;

    public MemCache(int maxObjectsCount) {
        cache = new LruCache<String, Object>(maxObjectsCount);
    }

    public void put(String key, Object data) {
        cache.put(key, data);
    }

    /**
     * Unchecked cast: a wrong T fails only where the caller uses the value; a missing key gives
     * null.
     */
    public <T> T get(String key) {
        Object res = cache.get(key);
        return (T) res;
    }

    public void clear() {
        cache.evictAll();
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
