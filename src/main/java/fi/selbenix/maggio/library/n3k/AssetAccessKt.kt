@file:JvmName("AssetAccessKt")

package fi.selbenix.maggio.library.n3k

import android.util.LruCache

/**
 * Map file names to assets (backed by an LRU cache).
 */
fun <V : Any> memoized(cache: LruCache<String, V>, f: (file: String) -> V?): (file: String) -> V? {
    // A result is stored after the first load; concurrent misses may both load and both put.
    return { file ->
        cache.get(file) ?: f(file)?.also { value -> cache.put(file, value) }
    }
}
