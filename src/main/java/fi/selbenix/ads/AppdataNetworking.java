/*
 * Network front end that owns a named download queue, creates downloads tagged with identifying
 * headers and can record per-request metrics. Each download it creates registers this object as
 * its network metrics sink, so onFinished receives every finished request's figures. Those figures
 * are forwarded to AppdataNetworkingAnalytics only while sending is switched on. The same header
 * names are also applied to OkHttp request builders through configureRequest. The analytics object
 * is exposed as the event store plugin, so stored network events can later be merged into the main
 * event store. The queue operations are plain delegations.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.HeaderUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.rxjava.Single;

import java.io.File;
import java.net.URL;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AppdataNetworking extends IAppdataNetworking {
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
    public static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
    public static final String HEADER_SDK_PLATFORM_VERSION =
            "Richie-SDK-Platform-Version";
    public static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

    public final IUrlDownloadQueue mDownloadQueue;
    public Application mApplication;
    public AppdataNetworkingAnalytics mNetworkingAnalytics;

    // Starts off, so no network events are recorded until setSendNetworkAnalytics(true) is called.
    public Boolean mSendNetworkAnalytics = false;

    public AppdataNetworking(Context context) {
        mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue", context);
        mNetworkingAnalytics = new AppdataNetworkingAnalytics(context);
        // Only the application context is kept, and it is the one passed to the user agent lookup.
        mApplication = (Application) context.getApplicationContext();
    }

    @Override
    public void cancelAllDownloads() {
        mDownloadQueue.cancelAllDownloads();
    }

    @Override
    public void configureRequest(Request.Builder request) {
        String userAgent = getUserAgent();
        // For the OkHttp builder the user agent is converted lossily to ASCII, and a null user
        // agent stays null.
        userAgent = (userAgent != null) ? HeaderUtils.lossyConvertToAscii(userAgent) : null;
        request.header(AppdataNetworking.HEADER_USER_AGENT, userAgent);
        request.header(AppdataNetworking.HEADER_SDK_VERSION, getSdkVersion());
        request.header(AppdataNetworking.HEADER_SDK_PLATFORM, getSdkPlatform());
        request.header(AppdataNetworking.HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());
    }

    @Override
    public URLDownload downloadToFile(URL url, File destinationFile) {
        URLDownload download = new URLDownload(url, destinationFile);
        // Every download made by this factory gets the same headers and reports its metrics back
        // to onFinished.
        configureURLDownload(download);
        return download;
    }

    @Override
    public URLDownload downloadToMemory(URL url) {
        URLDownload download = new URLDownload(url);
        configureURLDownload(download);
        return download;
    }

    @Override
    public Single<OkHttpClient> getAppdataHttpClient() {
        return mDownloadQueue.getAppdataHttpClient();
    }

    @Override
    public EventStorePlugin getEventStorePlugin() {
        return mNetworkingAnalytics;
    }

    @Override
    public void onFinished(final URL url,
                           final String method,
                           final int responseCode,
                           final Map<String, String> requestHeaders,
                           final Map<String, String> responseHeaders,
                           final long millisecondsTaken,
                           final long bytesSent,
                           final long bytesRead) {
        // When the flag is off, the metrics are dropped rather than buffered for later.
        if (mSendNetworkAnalytics) {
            mNetworkingAnalytics.logNetworkEvent(
                    url,
                    method,
                    responseCode,
                    requestHeaders,
                    responseHeaders,
                    millisecondsTaken,
                    bytesSent,
                    bytesRead);
        }
    }

    @Override
    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload urlDownload) {
        mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(urlDownload);
    }

    @Override
    public void queueDownload(URLDownload urlDownload) {
        mDownloadQueue.queueDownload(urlDownload);
    }

    @Override
    public void setSendNetworkAnalytics(boolean sendAnalytics) {
        mSendNetworkAnalytics = sendAnalytics;
    }

    @Override
    public void queueDownload(URLDownload download, boolean needsPriority) {
        mDownloadQueue.queueDownload(download, needsPriority);
    }

    // Sent as the decimal string of a fixed integer constant in the version header.
    public static String getSdkVersion() {
        return Integer.toString(202104018);
    }

    public static String getSdkPlatform() {
        return "android";
    }

    public static String getSdkPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    // Unlike configureRequest, this sets the user agent header without any ASCII conversion.
    private void configureURLDownload(final URLDownload urlDownload) {
        urlDownload.setNetworkMetrics(this);
        urlDownload.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
        urlDownload.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
        urlDownload.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
        urlDownload.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        // Acts as its own factory, so downloads made through getUrlDownloadFactory() carry the
        // headers and the metrics hook set in configureURLDownload.
        return this;
    }
}
