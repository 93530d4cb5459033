/*
 * Runs HTTP downloads through OkHttp with a cap on how many are in flight at once. Every change to
 * the pending deque and the running list happens in a task on the background executor, so with the
 * default single-thread executor one thread touches them, in submission order. Callers queue
 * URLDownload objects, and startNextDownload moves them from the deque to the running list and
 * enqueues a call. The CallbackProcessor for that call reports back through onDownloadCompleted,
 * which frees the slot and starts the next download. Two clients are built at construction: a
 * default one and one for appdata hosts, which may trust only pinned certificates.
 */
package fi.selbenix.common.urldownload;

import android.content.Context;


import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.okhttp3.Protocol;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.brotli.BrotliInterceptor;
import fi.selbenix.okhttp3.tls.HandshakeCertificates;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.subjects.SingleSubject;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Queue for downloading URLDownloads with limited concurrency using HTTP clients.
 */
public class URLDownloadQueue implements IUrlDownloadQueue, CallbackProcessor.Listener {

    /**
     * Completed on the UI thread once initHttpClient has built the clients; getAppdataHttpClient
     * hands out this subject, so subscribers wait until then.
     */
    public final SingleSubject<OkHttpClient> mAppdataHttpClientSingle = SingleSubject.create();
    /**
     * Pending downloads: priority ones are added at the front, others at the back, and
     * startNextDownload takes from the front.
     */
    public final Deque<URLDownload> mURLDownloads;
    /**
     * Downloads whose calls are in flight; its size is checked against mMaxConcurrency, and
     * entries leave on completion or cancellation.
     */
    public final List<URLDownload> mRunningURLDownloads;

    public final String mName;
    public Executor mBackgroundExecutor;
    public OkHttpClient mDefaultHttpClient;
    public OkHttpClient mAppdataHttpClient;
    public UrlDownloadFactory mUrlDownloadFactory;

    /**
     * Changed only through setMaxConcurrentDownloads, which rejects values below 1.
     */
    public int mMaxConcurrency = 10;

    public URLDownloadQueue(String name, Context context) {
        // Default factory that just wraps the URL, or the URL and target file, in a new
        // URLDownload.
        this(name, context, new UrlDownloadFactory() {
            @Override
            public URLDownload downloadToMemory(URL url) {
                return new URLDownload(url);
            }

            @Override
            public URLDownload downloadToFile(URL url, File outputFile) {
                return new URLDownload(url, outputFile);
            }
        });
    }

    public URLDownloadQueue(String name, Context context, UrlDownloadFactory urlDownloadFactory) {
        // A single-thread executor runs the queue's tasks one at a time in the order they were
        // submitted.
        this(name, Executors.newSingleThreadExecutor(), context, urlDownloadFactory);
    }

    public URLDownloadQueue(String name, Executor backgroundExecutor, Context context, UrlDownloadFactory urlDownloadFactory) {
        mName = name;
        mBackgroundExecutor = backgroundExecutor;
        mUrlDownloadFactory = urlDownloadFactory;
        mURLDownloads = new ArrayDeque<>();
        mRunningURLDownloads = new ArrayList<>();

        // The client-building task is submitted before any other task, so on a serial executor
        // every later task sees both clients set.
        initHttpClient(context);
    }

    private void initHttpClient(final Context context) {
        mBackgroundExecutor.execute(() -> {
                    mDefaultHttpClient = createDefaultHttpClient(context);
                    mAppdataHttpClient = createAppdataHttpClient(mDefaultHttpClient);
                    UiThreadExecutor.INSTANCE.execute(() -> mAppdataHttpClientSingle.onSuccess(mDefaultHttpClient));
                }
        );
    }

    /**
     * Application interceptors run in the order added, once per call; network interceptors run for
     * each network request the call makes. The 10-second ping interval keeps HTTP/2 connections
     * checked while idle.
     */
    public static OkHttpClient createDefaultHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .addNetworkInterceptor(new CookieInterceptor(context))
                .addNetworkInterceptor(new SslRedirectInterceptor())
                .addNetworkInterceptor(new ProgressInterceptor())
                .addNetworkInterceptor(new AuthorizationKeepingInterceptor())
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(new BodyDownloadInterceptor())
                .addInterceptor(BrotliInterceptor.INSTANCE)
                .connectTimeout(URLDownload.DEFAULT_CONNECT_TIME_OUT_IN_MS, TimeUnit.MILLISECONDS)
                .readTimeout(URLDownload.DEFAULT_READ_TIME_OUT_IN_MS, TimeUnit.MILLISECONDS)
                .pingInterval(10, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient createAppdataHttpClient(OkHttpClient httpClient) {
        // With pinning off the same instance is returned, so both client fields point at one
        // client and cancelDownload scans its dispatcher twice.
        if (UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled()) {
            return httpClient;
        }

        OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
        // Trust only the pinned appdata certificates
        HandshakeCertificates.Builder certificatesBuilder = new HandshakeCertificates.Builder();
        for (X509Certificate certificate : AppdataPinningCertificateProviderKt.certificatesMatchingFingerprints()) {
            certificatesBuilder.addTrustedCertificate(certificate);
        }
        HandshakeCertificates certificates = certificatesBuilder.build();
        // Replacing the socket factory and trust manager makes this client accept only servers
        // whose chains lead to the certificates added above.
        clientBuilder.sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager());
        return clientBuilder.build();
    }

    /**
     * Each task starts at most one download and then calls this again, so slots fill one task at a
     * time. Example: cap 10, 3 running, 20 pending: seven chained tasks each start a download, and
     * the eighth returns at the size check.
     */
    private synchronized void startNextDownload() {
        mBackgroundExecutor.execute(() -> {
            if (mRunningURLDownloads.size() >= mMaxConcurrency) {
                return;
            }

            URLDownload download = mURLDownloads.pollFirst();
            if (download == null) {
                return;
            }

            // Canceled entries are dropped here, and the chain moves on to the next one.
            if (download.isCanceled()) {
                startNextDownload();
                return;
            }

            Request request = RequestFactory.createRequest(download);

            // Added before the call is enqueued, so the next chained task already counts it
            // against the cap.
            mRunningURLDownloads.add(download);
            download.setQueue(this);

            OkHttpClient client = isAppdataUrl(download.getURL()) ? mAppdataHttpClient : mDefaultHttpClient;

            // newBuilder keeps the base client's interceptors and settings; only the timeouts are
            // overridden for this one download.
            if (download.needsCustomClient()) {
                OkHttpClient.Builder clientBuilder = client.newBuilder();
                if (download.hasCustomTimeout()) {
                    clientBuilder
                            .connectTimeout(download.getConnectTimeout(), TimeUnit.MILLISECONDS)
                            .readTimeout(download.getReadTimeout(), TimeUnit.MILLISECONDS)
                            .callTimeout(download.getCallTimeout(), TimeUnit.MILLISECONDS);
                }
                client = clientBuilder.build();
            }

            Log.debug("Starting download for URL: " + download.getURL());
            download.notifyListenerOnStart();
            download.markDownloadStartTime();
            // Enqueued asynchronously; passing this as listener is how the CallbackProcessor
            // reaches onDownloadCompleted when the call finishes.
            client.newCall(request).enqueue(new CallbackProcessor(download, this));
            startNextDownload();
        });
    }

    public static boolean isAppdataUrl(URL url) {
        String host = url.getHost();
        // A plain suffix match on the host decides which client serves the download.
        return host.endsWith("selbenix.fi") || host.endsWith("richie.app");
    }

    @Override
    public Single<OkHttpClient> getAppdataHttpClient() {
        return mAppdataHttpClientSingle;
    }

    @Override
    public synchronized void cancelAllDownloads() {
        mBackgroundExecutor.execute(() -> {
            // Snapshots are taken and both collections cleared before any cancel runs, so nothing
            // canceled here can still be picked up by startNextDownload.
            ArrayList<URLDownload> pending = new ArrayList<>(mURLDownloads);
            ArrayList<URLDownload> running = new ArrayList<>(mRunningURLDownloads);

            mURLDownloads.clear();
            mRunningURLDownloads.clear();

            for (URLDownload urlDownload : running) {
                urlDownload.cancel();
            }

            for (URLDownload urlDownload : pending) {
                urlDownload.cancel();
            }
        });
    }

    public void cancelDownload(final URLDownload download) {
        mBackgroundExecutor.execute(() -> {
            // Calls are matched by request tag, and a download's call may sit in either client's
            // dispatcher, so both are searched.
            OkHttpClient[] clients = new OkHttpClient[]{mDefaultHttpClient, mAppdataHttpClient};
            for (OkHttpClient client : clients) {
                cancelCalls(download, client.dispatcher().queuedCalls());
                cancelCalls(download, client.dispatcher().runningCalls());
            }

            Log.debug("Canceling download for URL: " + download.getURL());

            mRunningURLDownloads.remove(download);
            mURLDownloads.remove(download);
        });
    }

    public static void cancelCalls(URLDownload download, List<Call> calls) {
        for (Call call : calls) {
            Object tag = call.request().tag();
            // Calls without a tag are skipped; otherwise equals on the tag decides the match.
            if ((tag != null) && tag.equals(download)) {
                call.cancel();
            }
        }
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        return mUrlDownloadFactory;
    }

    @Override
    public synchronized void queueDownload(URLDownload download) {
        queueDownload(download, false);
    }

    @Override
    public synchronized void queueDownload(final URLDownload download, final boolean priority) {
        mBackgroundExecutor.execute(() -> {
            // Runs every time the download is queued, so a download that is queued again is reset
            // before it re-enters the deque.
            download.setQueue(URLDownloadQueue.this);
            download.reset();

            if (priority) {
                mURLDownloads.addFirst(download);
            } else {
                mURLDownloads.addLast(download);
            }

            startNextDownload();
        });
    }

    @Override
    public synchronized void prioritizeDownloadWithCancellationOfPreviousInstances(final URLDownload download) {
        mBackgroundExecutor.execute(() -> {
            ArrayList<URLDownload> pending = new ArrayList<>(mURLDownloads);
            for (URLDownload item : pending) {
                if (item.getURL().equals(download.getURL())) {
                    item.cancel();
                }
            }
            // This submits another task, which runs after any tasks already waiting, and puts the
            // download at the front of the deque.
            queueDownload(download, true);
        });
    }

    @Override
    public void onDownloadCompleted(final URLDownload download) {
        mBackgroundExecutor.execute(() -> {
            // The download may already be gone after a cancel; a new start is still attempted so
            // the free slot is used.
            mRunningURLDownloads.remove(download);
            startNextDownload();
        });
    }

    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        // Values below 1 are ignored with a warning. A new cap only affects later size checks and
        // does not stop downloads already running.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue");
            return;
        }

        mMaxConcurrency = maxConcurrentDownloads;
    }

    @Override
    public String toString() {
        return "URLDownloadQueue{" +
                "mURLDownloads=" + mURLDownloads +
                ", mRunningURLDownloads=" + mRunningURLDownloads +
                ", mName='" + mName + '\'' +
                ", mOkHttpClient=" + mDefaultHttpClient +
                ", mUrlDownloadFactory=" + mUrlDownloadFactory +
                ", mMaxConcurrency=" + mMaxConcurrency +
                '}';
    }
}
