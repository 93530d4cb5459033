/*
 * Levels map to array slots as level - 1, so level 1 is mCaches[0]. getCache returns null for a
 * level that was never set up.
 */
package fi.selbenix.maggio.reader.cache;

/**
 * Holds the image caches by level (1-based). Each level gets its share of the heap when it is set
 * up; a level not set up has no cache.
 */
public class ImageCacheManager {
    public final ImageCache[] mCaches;

    public ImageCacheManager(int levelCount) {
        mCaches = new ImageCache[levelCount];
    }

    /**
     * Example: a 256 MiB heap and fraction 0.5 give a cache of 128 MiB.
     */
    public void setUpCache(int level, float fractionOfMaxMemory) {
        // Capped at Integer.MAX_VALUE before the cast, because ImageCache takes its budget as an
        // int.
        mCaches[level - 1] = new ImageCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() * fractionOfMaxMemory));
    }

    public ImageCache getCache(int level) {
        return mCaches[level - 1];
    }

    public void clearAllCaches() {
        for (ImageCache cache : mCaches) {
            if (cache != null) {
                cache.clear();
            }
        }
    }
}
