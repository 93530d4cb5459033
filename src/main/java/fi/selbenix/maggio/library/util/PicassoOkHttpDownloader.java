/*
 * Serves Picasso image requests over an OkHttp call factory. load turns Picasso's network policy
 * and the current connectivity into a Cache-Control header, lets the network metrics adjust the
 * request, executes it synchronously and reports timing, headers and sizes for responses not taken
 * from the cache. Static helpers size and create an on-disk HTTP cache under the app cache
 * directory, and the client's cache is kept so shutdown can close it.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.NetworkMetrics;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.urldownload.HeaderUtils;
import fi.selbenix.okhttp3.Cache;
import fi.selbenix.okhttp3.CacheControl;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.RequestBody;
import fi.selbenix.okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Picasso {@link Downloader} backed by an OkHttp client.
 * <p>
 * It lets the network metrics configure each request and reports non-cached responses to them.
 */
public final class PicassoOkHttpDownloader implements Downloader {

    public static final String PICASSO_CACHE = "picasso-cache";
    public static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    public static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    public final Call.Factory mClient;
    public final Cache mCache;
    public final NetworkMetrics mNetworkMetrics;
    public final NetworkStateProvider mNetworkStateProvider;

    /**
     * Create the downloader with a pre-installed {@link OkHttpClient} client.
     */

    public PicassoOkHttpDownloader(OkHttpClient client, NetworkMetrics networkMetrics, NetworkStateProvider networkStateProvider) {
        this.mClient = client;
        // May be null when the client was built without a cache; shutdown checks for this.
        this.mCache = client.cache();
        this.mNetworkMetrics = networkMetrics;
        this.mNetworkStateProvider = networkStateProvider;
    }

    /**
     * Disk cache size derived from the total space of the given directory.
     */
    public static long calculateDiskCacheSize(File dir) {
        // Starting from the minimum means a failing StatFs still ends at 5MB. For example, a 16
        // GiB volume gives 17179869184 / 50 = 343597383 bytes, clamped down to 50MB, while 100 MB
        // gives 2097152, raised to 5MB.
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long blockCount = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();
            long available = blockCount * blockSize;
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * Resolves against the application context's cache directory and creates it with parents if
     * absent; a failed mkdirs is not reported and the File is returned anyway.
     */
    public static File cacheDir(Context context, String cacheDirName) {
        File cache = new File(context.getApplicationContext().getCacheDir(), cacheDirName);
        if (!cache.exists()) {
            // noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * Logs and returns null for a URI string that java.net.URL rejects.
     */
    public static URL getUrl(Uri uri) {
        try {
            return new URL(uri.toString());
        }
        catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Counts 0 for a request without a body and also when reading the length throws.
     */
    public static long getBytesSent(Request request) {
        try {
            final RequestBody body = request.body();
            return body == null ? 0 : body.contentLength();
        }
        catch (Exception e) {
            Log.error(e);
            return 0;
        }
    }

    public static Cache createCache(Context context, String cacheDirName) {
        File cacheDir = cacheDir(context, cacheDirName);
        return new Cache(cacheDir, calculateDiskCacheSize(cacheDir));
    }

    public static Cache createDefaultCache(Context context) {
        File cacheDir = defaultCacheDir(context);
        return new Cache(cacheDir, calculateDiskCacheSize(cacheDir));
    }

    public static File defaultCacheDir(Context context) {
        return cacheDir(context, PICASSO_CACHE);
    }

    /**
     * Order matters: offline forces the cache whatever the policy, policy 0 sets no header and
     * leaves the client's usual caching, and an offline-only policy also forces the cache.
     * Otherwise NO_CACHE adds no-cache and NO_STORE adds no-store, so a policy with only NO_STORE
     * yields just no-store.
     */
    public static CacheControl createCacheControl(final int networkPolicy, final boolean connected) {
        if (!connected) {
            return CacheControl.FORCE_CACHE;
        }
        if (networkPolicy == 0) {
            return null;
        }

        if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
            return CacheControl.FORCE_CACHE;
        }
        CacheControl.Builder builder = new CacheControl.Builder();
        if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
            builder.noCache();
        }
        if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
            builder.noStore();
        }
        return builder.build();
    }

    @Override
    public Response load(final Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = createCacheControl(networkPolicy, mNetworkStateProvider.isInternetConnectionAvailable());

        final Request.Builder requestBuilder =
                new Request.Builder().url(uri.toString());

        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }

        // Runs after the cache header is set, so the metrics see and can change the request before
        // it is built.
        mNetworkMetrics.configureRequest(requestBuilder);

        final Request request = requestBuilder.build();
        final long startTimestampSeconds = Helpers.getDateAsSeconds();

        final fi.selbenix.okhttp3.Response response = mClient.newCall(request).execute();
        final int responseCode = response.code();
        final long durationSeconds = Helpers.getDateAsSeconds() - startTimestampSeconds;

        // A non-null cacheResponse, which also covers a cached entry revalidated with the server,
        // marks the response as cached and skips metrics.
        final boolean fromCache = (response.cacheResponse() != null);
        if (!fromCache)
            postMetrics(uri, request, response, responseCode, durationSeconds);

        // Metrics are posted before this check, so failed responses are still reported; the body
        // is closed because the caller never receives it, e.g. a 404 throws ResponseException with
        // "404" plus the status message.
        if (responseCode >= 300) {
            response.body().close();
            throw new ResponseException(responseCode + " " + response.message(), networkPolicy, responseCode);
        }

        ResponseBody body = response.body();

        // The stream stays open for Picasso to read, and the length is passed on as the body
        // reports it.
        return new Response(body.byteStream(), fromCache, body.contentLength());
    }

    private void postMetrics(final Uri uri, final Request request, final fi.selbenix.okhttp3.Response response, final int responseCode, final long durationSeconds) {
        final URL url = getUrl(uri);
        if (url == null)
            return;

        // Bytes received are the response body's declared length, -1 in OkHttp when unknown, not a
        // count of bytes read.
        mNetworkMetrics.onFinished(
                url,
                request.method(),
                responseCode,
                HeaderUtils.getFlattenedHeaderFields(request.headers().toMultimap()),
                HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()),
                durationSeconds,
                getBytesSent(request),
                response.body().contentLength());
    }

    @Override
    public void shutdown() {
        if (mCache != null) {
            try {
                mCache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
