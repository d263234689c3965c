package ru.ralvavio.iam.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of bitmaps, bounded by their size in bytes. When full, the least recently used
 * bitmaps are dropped. Evicted bitmaps are not recycled, since a view may still show them.
 */
public class ImageCache {

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * With memoryCacheEnabled false every lookup misses and nothing is stored.
     */
    public ImageCache(ImageCacheParams params) {
        if (params.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (mMemoryCache != null && key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache != null ? mMemoryCache.get(key) : null;
    }

    public void clearMemCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    public static class ImageCacheParams {
        /**
         * In bytes.
         */
        public int memCacheSize = 5 * 1024 * 1024;
        public boolean memoryCacheEnabled = true;

        public ImageCacheParams(Context context) {
        }

        /**
         * Sizes the memory cache as a share of the app's heap limit, for example .1f for 10%.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryClass();
            memCacheSize = Math.round(percent * memoryClass * 1024 * 1024);
        }
    }
}
