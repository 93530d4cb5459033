/*
 * An entry comes in through addBitmapToCache, which returns it retained for the caller, and each
 * hit in getBitmapFromMemCache retains it again, so every non-null result must be paired with one
 * release. The LruCache charges each entry its bitmaps' byte count. On eviction, replacement or
 * clear it drops the cache's own reference in entryRemoved. The methods that touch the map are
 * synchronized on the cache, while Stats has its own lock.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;

/**
 * A memory cache of rendered page images, bounded by their byte size. The cache holds one
 * reference to each entry; an entry's bitmaps are recycled when the cache and every user have
 * released it.
 */
public class ImageCache {

    /**
     * Hit and miss counts of one cache, for the debug log.
     */
    public static class Stats {
        public int mHits;
        public int mMisses;
        /**
         * Counts the pixels of images not served from memory, so each miss is weighted by its
         * size.
         */
        public long mRenderedPixels;

        /**
         * Records one delivered image; the detail values may be null when unknown.
         */
        public synchronized void log(int width, int height, Long renderMillis, String source, boolean fromMemoryCache, Exception error) {
            if (fromMemoryCache) {
                mHits++;
            } else {
                mMisses++;
                // Widened to long before multiplying; for example, 50000x50000 is 2.5 billion,
                // which is past the int range.
                mRenderedPixels += (long) width * height;
            }
            if (error != null) {
                Log.warn("Image " + width + "x" + height + " from " + source + " failed", error);
            }
        }

        public synchronized String dumpToString() {
            return "ImageCache.Stats{hits=" + mHits + ", misses=" + mMisses + ", renderedPixels=" + mRenderedPixels + "}";
        }
    }

    public final LruCache<String, ReferenceCount<TiledBitmap>> mMemoryCache;
    public final Stats mStats = new Stats();

    public ImageCache(int maxBytes) {
        // The size unit is bytes. The floor of 1 keeps LruCache from rejecting a zero or negative
        // budget.
        mMemoryCache = new LruCache<String, ReferenceCount<TiledBitmap>>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, ReferenceCount<TiledBitmap> value) {
                // A TiledBitmap whose bitmaps are all null would weigh 0 bytes; it is counted as 1
                // byte instead.
                return Math.max(1, byteCount(value.getObject()));
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, ReferenceCount<TiledBitmap> oldValue, ReferenceCount<TiledBitmap> newValue) {
                // Runs on eviction, on replacement under the same key and on evictAll. It drops
                // only the cache's reference, so a caller still holding the entry keeps a usable
                // image.
                oldValue.release();
            }
        };
    }

    /**
     * Sums over the tiles and skips null ones. For example, two 512x512 ARGB_8888 tiles give 2 *
     * 1,048,576 = 2,097,152 bytes.
     */
    public static int byteCount(TiledBitmap tiledBitmap) {
        int bytes = 0;
        for (Bitmap bitmap : tiledBitmap.bitmaps) {
            if (bitmap != null) {
                bytes += bitmap.getByteCount();
            }
        }
        return bytes;
    }

    /**
     * Returns a counted image retained for the caller, who must release it, or null on a miss.
     */
    public synchronized ReferenceCount<TiledBitmap> getBitmapFromMemCache(String key) {
        ReferenceCount<TiledBitmap> entry = mMemoryCache.get(key);
        if (entry != null) {
            // Retained inside the lock, so a put or clear on another thread cannot release the
            // last reference between the lookup and the retain.
            entry.retain();
        }
        return entry;
    }

    /**
     * Wraps the image in a counted reference held by the cache and by the caller, who must
     * release it. Without caching only the caller holds it.
     */
    public synchronized ReferenceCount<TiledBitmap> addBitmapToCache(String key, TiledBitmap bitmap) {
        // The new entry starts with one reference, which is the caller's.
        ReferenceCount<TiledBitmap> entry = new ReferenceCount<>(bitmap, new ReferenceCount.ReleaseAction<TiledBitmap>() {
            @Override
            public void onReleased(TiledBitmap object) {
                if (MaggioGlobals.RECYCLE_BITMAPS) {
                    object.recycle();
                }
            }
        });
        if (MaggioGlobals.ENABLE_BITMAP_CACHING) {
            // The extra reference belongs to the cache. For example, the count is 2 right after
            // caching and 1 after the caller releases; entryRemoved takes it to 0.
            entry.retain();
            // Putting to an existing key replaces the old entry, whose cache reference is then
            // released.
            mMemoryCache.put(key, entry);
        }
        return entry;
    }

    public synchronized void clear() {
        // Drops the cache's reference to every entry; images still held by callers survive until
        // those callers release them.
        mMemoryCache.evictAll();
    }

    public Stats getStats() {
        return mStats;
    }
}
