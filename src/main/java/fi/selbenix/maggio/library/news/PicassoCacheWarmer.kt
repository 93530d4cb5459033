/*
 * Prefetches images into Picasso's cache off the caller's thread: once the Picasso Single succeeds
 * on the CPU executor, each URL is fetched at low priority without a target.
 */
package fi.selbenix.maggio.library.news

import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.util.PicassoHolder
import java.net.URL

internal object PicassoCacheWarmer {

    private val picasso = PicassoHolder.picasso
    private val executer = ExecutorPool.cpuExecutor

    fun precacheImages(urls: List<URL>) {
        executer.execute {
            picasso.success {
                for (url in urls) {
                    val creator = it.load(url.toString())
                    creator.priority(Picasso.Priority.LOW)
                    creator.fetch()
                }
            }
        }
    }
}
