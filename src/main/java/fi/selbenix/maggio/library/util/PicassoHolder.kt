/*
 * Holds two Picasso instances and the shared HTTP response cache as single-value subjects, so
 * callers can subscribe before configure runs and still get the values once published. configure
 * derives two clients from the given OkHttp client. The main one uses the default cache, which is
 * also published through cache, and the gallery one uses a separately named disk cache. Both
 * Picasso instances download through PicassoOkHttpDownloader with the same metrics and one shared
 * network state provider, and each gets its own memory cache.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.interfaces.NetworkMetrics
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.success
import fi.selbenix.okhttp3.Cache
import fi.selbenix.okhttp3.OkHttpClient
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

object PicassoHolder {

    /**
     * Subscribers to picasso get this subject's value once configure publishes it, including those
     * who subscribed earlier.
     */
    private var _picasso = SingleSubject.create<Picasso>()
    @get:Synchronized val picasso: Single<Picasso>
        get() = _picasso

    private var _cache = SingleSubject.create<Cache>()
    @get:Synchronized val cache: Single<Cache>
        get() = _cache

    private var _photoGalleryPicasso = SingleSubject.create<Picasso>()
    @get:Synchronized val photoGalleryPicasso: Single<Picasso>
        get() {
            return _photoGalleryPicasso
        }

    @JvmStatic
    fun configure(context: Context, httpClient: Single<OkHttpClient>, networkMetrics: NetworkMetrics) {
        // All setup runs in the callback for the client, so nothing is published until httpClient
        // emits.
        httpClient.success { client ->
            val networkStateProvider = NetworkStateProvider(context)
            val savedResponses = PicassoOkHttpDownloader.createDefaultCache(context)
            // The cache is published first, before either Picasso instance is built.
            _cache.onSuccess(savedResponses)

            // newBuilder keeps the base client's settings and attaches the response cache only to
            // this copy.
            val picassoHttpClient = client.newBuilder()
                    .cache(savedResponses)
                    .build()

            val picasso = Picasso.Builder(context)
                    .downloader(PicassoOkHttpDownloader(picassoHttpClient, networkMetrics, networkStateProvider))
                    .memoryCache(LruCache(15728640))
                    .build()
            _picasso.onSuccess(picasso)

            // Gallery responses go to their own named disk cache, stored apart from the main
            // cache.
            val galleryHttpClient = client.newBuilder()
                    .cache(PicassoOkHttpDownloader.createCache(context, "photo-gallery-picasso-cache"))
                    .build()

            val galleryDownloader = PicassoOkHttpDownloader(galleryHttpClient, networkMetrics, networkStateProvider)
            val photoGalleryPicasso = Picasso.Builder(context)
                    .downloader(galleryDownloader)
                    .memoryCache(LruCache(15728640))
                    .build()
            _photoGalleryPicasso.onSuccess(photoGalleryPicasso)
        }
    }
}
