/*
 * Keeps downloaded front images for news feeds on disk and tells weakly held listeners when an
 * image for a path can be used. Each image is stored as its base path plus a size suffix, for
 * example "abc.640x480", so lookups match file names by prefix. File scans, purges and
 * notifications run on the shared file-system executor, so listeners are called off the caller's
 * thread. Listener add and notify calls are synchronized on the store, so adding and notifying
 * never overlap.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.files.SafeFileNamer

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

class NewsFeedFrontImagesStore(val storeDir: String) {

    /**
     * Callers implement this to hear which base path now has a stored image.
     */
    interface NewsFeedFrontImagesStoreListener {
        fun imageAvailableAtPath(path: String)
    }

    /**
     * Weak references, so a registered listener is not kept alive by the store; cleared entries
     * are dropped after each notification.
     */
    private var listeners = mutableListOf<WeakReference<NewsFeedFrontImagesStoreListener>>()

    private val backgroundExecutor = ExecutorPool.fsExecutor

    @Synchronized
    fun addListener(listener: NewsFeedFrontImagesStoreListener) {
        // Compares by identity, so adding the same object twice keeps one entry.
        if (!listeners.any { (it.get() === listener) }) {
            listeners.add(WeakReference(listener))
        }
    }

    @Synchronized
    private fun notifyListeners(path: String) {
        for (weakRef in listeners) {
            weakRef.get()?.imageAvailableAtPath(path)
        }
        // Rebuilds the list without references whose listener has been collected.
        listeners = listeners.filter { weakRef -> weakRef.get() != null }.toMutableList()
    }

    /**
     * Notifies listeners with the caller's base path, not the sized file path, and only if a
     * matching file exists.
     */
    fun loadImage(path: String) {
        storedImagePath(path) { storedImagePath ->
            if (storedImagePath != null) {
                notifyListeners(path = path)
            }
        }
    }

    /**
     * Each feed gets its own folder under storeDir, named from the feed URL, with images kept in a
     * "front_images" subfolder.
     */
    fun feedPath(feedUrl: String): String =
        File(File(storeDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)), "front_images").absolutePath

    /**
     * Keeps only the largest stored version before telling listeners.
     */
    fun newImageAvailable(path: String) {
        purgeSmallerVersions(path) {
            notifyListeners(path)
        }
    }

    private fun purgeSmallerVersions(path: String, completion: () -> Unit) {
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                val imageFile = File(path)
                val imageFolder = File(imageFile.parent)
                val matchingImages = mutableListOf<File>()
                for (file in imageFolder.listFiles() ?: arrayOf()) {
                    // Prefix match on the base name, so "abc" matches "abc.320x240" and
                    // "abc.640x480".
                    if (file.name.startsWith(imageFile.name)) {
                        matchingImages.add(file)
                    }
                }

                var biggestSize = 0
                for (image in matchingImages) {
                    try {
                        // The text after the first dot is the size, and only the width is
                        // compared: "abc.640x480" gives 640.
                        val imageSizeName = image.name.split(".")[1]
                        val imageSize = imageSizeName.split("x")[0].toInt()
                        biggestSize = Math.max(imageSize, biggestSize)
                    } catch (exception: Exception) {
                        Log.warn("Image file not following the right naming")
                    }
                }

                for (image in matchingImages) {
                    // Keeps files whose name holds ".640x" when 640 is the largest width; for
                    // example "abc.320x240" is deleted.
                    if (!image.name.contains(".${biggestSize}x")) {
                        image.delete()
                    }
                }

                completion()
            }
        })
    }

    fun storedImagePath(path: String, completion: (String?) -> Unit) {
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                val imageFile = File(path)
                val imageFolder = File(imageFile.parent)
                for (file in imageFolder.listFiles() ?: arrayOf()) {
                    // Returns the first prefix match in listing order, not a chosen size.
                    if (file.name.startsWith(imageFile.name)) {
                        completion(file.absolutePath)
                        return
                    }
                }
                completion(null)
            }
        })
    }

    fun appendSizeInformationToFileName (fileName: String, size: IntSize): String {
        // For example "abc" with 640x480 gives "abc.640x480".
        return "$fileName.${size.width}x${size.height}"
    }

    /**
     * Returns true and writes the stored size into availableRequestedSize only when both sides are
     * at least the desired ones: stored 640x480 against desired 600x400 passes, against 800x400
     * fails and the out value is left unchanged.
     */
    fun imageAvailableForSize(path: String, desiredSize: IntSize, availableRequestedSize: Mutable<IntSize>): Boolean {
        val imagePath = storedImagePath(path)
        if(imagePath != null) {
            val imageFile = File(imagePath)
            if(!imageFile.exists()) {
                return false
            }
            try {
                val imageSizeName = imageFile.name.split(".")[1]
                val imageSizeArray = imageSizeName.split("x")
                val imageSize = IntSize(imageSizeArray[0].toInt(), imageSizeArray[1].toInt())
                if(imageSize.width >= desiredSize.width && imageSize.height >= desiredSize.height) {
                    availableRequestedSize.value = imageSize
                    return true
                }
            }
            catch (exception: Exception) {return false}
        }
        return false
    }

    /**
     * Blocking form of the callback lookup above; it runs on the caller's thread.
     */
    fun storedImagePath(path: String): String? {
        val imageFile = File(path)
        val imageFolder = File(imageFile.parent)
        val files = imageFolder.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.name.startsWith(imageFile.name)) {
                    return file.absolutePath
                }
            }
        }

        return null
    }

    fun imagePathFromStoredPath(path: String): String {
        val storedImageFile = File(path)
        // Drops everything from the first dot: "/dir/abc.640x480" becomes "/dir/abc".
        return File(storedImageFile.parent, storedImageFile.name.split(".")[0]).absolutePath
    }

    fun purgeImagesFromFeed(feedUrl: String, articles: Array<NewsArticle>) {
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                // Image files are named by article uuid, so any file whose name before the first
                // dot is not a uuid of the given articles is deleted.
                val articlesIds = articles.map{it.uuid().toString()}.toSet()
                val feedPath = feedPath(feedUrl)
                val storedFeedImages = File(feedPath).listFiles()
                storedFeedImages?.map{
                    val imageId = it.name.split(".")[0]
                    if(!articlesIds.contains(imageId)) {
                        it.delete()
                    }
                }
            }
        })
    }
}
