/*
 * Buffers analytics events, stores them through an AnalyticsEventStore and uploads them in batches
 * to the analytics proxy URL. start builds the store on the background executor. Then, on the main
 * executor, it drains the token listeners and events buffered before the store existed, starts the
 * 60-second upload timer and tells every plugin the logger is ready. On each timer tick or pause,
 * a batch is read with getEvents and posted gzipped. onEventsSent then uses the HTTP status to
 * decide whether to delete the batch, wipe the store and token, or keep the events for a later
 * try.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * AnalyticsUploader keeps track of pending events and sends
 * and deletes them on a regular basis.
 * It will also start and monitor the {@link AnalyticsEventStore} that saves
 * and consolidates incoming {@link Event} objects
 */

public class AnalyticsUploader implements IAnalyticsLogger {

    public final static long UPLOAD_TIMER_INTERVAL = 60 * 1000; // 60 seconds

    /**
     * Null until the task posted by start completes; until then, events and token requests wait in
     * the pending lists.
     */
    public AnalyticsEventStore mEventStore;

    @NonNull
    public final Executor mMainExecutor;

    @NonNull
    public final Executor mBackgroundExecutor;

    @NonNull
    public final String mApplicationIdentifier;

    @NonNull
    public final String mAnalyticsProxyURL;

    @NonNull
    public final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    @NonNull
    public final IUrlDownloadQueue mUrlDownloadQueue;

    @NonNull
    public final EventStorePlugin[] mEventStorePlugins;

    /**
     * Non-null while the periodic upload is scheduled; startHandler treats it as the started flag
     * and pause clears it.
     */
    public Handler mUploadHandler;

    public List<Event> mPendingEvents;
    public List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;

    public AnalyticsUploader(@NonNull final String applicationIdentifier, @NonNull final IAnalyticsUserTokenDownloader userTokenDownloader, @NonNull final Executor mainThreadExecutor, @NonNull final Executor backgroundExecutor, @NonNull final String analyticsProxyURL, @NonNull final IUrlDownloadQueue urlDownloadQueue, @NonNull final EventStorePlugin[] eventStorePlugins) {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mBackgroundExecutor = backgroundExecutor;
        mMainExecutor = mainThreadExecutor;
        mAnalyticsProxyURL = analyticsProxyURL;
        mUrlDownloadQueue = urlDownloadQueue;
        mEventStorePlugins = eventStorePlugins;
    }

    /**
     * Runs only after mEventStore is set, so each addAnalyticsEvent call forwards to the store
     * instead of buffering again; the list is dropped afterwards.
     */
    private void addPendingEvents() {
        // Hand over the events logged before the event store was ready
        if (mPendingEvents != null && mPendingEvents.size() > 0) {
            for (Event event : mPendingEvents) {
                addAnalyticsEvent(event);
            }
        }
        mPendingEvents = null;
    }

    private void flushEventQueue() {

        // getEvents and deleteEvents need the store, so a flush before start has completed throws.
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }

        mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
            @Override
            public void onResult(@NonNull final AnalyticsEventStore.EventsResult result) {
                // highestEventNumber is NO_EVENTS both when no token was stored and when the store
                // was empty, so neither case sends a request.
                if (result.highestEventNumber == -1 || result.events == null) {
                    Log.verbose("No events to send.");
                    return;
                }

                sendEvents(result.events, result.highestEventNumber);
            }
        });
    }

    private void onEventsSent(final int responseCode, final long highestEventNumber, @Nullable final Exception e) {

        if (null == mEventStore) {
            throw new IllegalStateException("Event store does not exist.");
        }

        // Any 2xx status means the batch was accepted; for example, a 204 with highest number 73
        // deletes every row numbered 73 or lower.
        if (200 <= responseCode && 299 >= responseCode) {

            Log.debug("Events sent successfully.");

            mEventStore.deleteEvents(highestEventNumber);

        } else if (401 == responseCode) { // 401 - Unauthorized.
            // Every stored event and the token are wiped, and a new token is requested only after
            // the database has been recreated.
            Log.warn("Unauthorized. Deleting all events and token.");
            if (null != e) {
                RichieErrorReporting.INSTANCE.sendErrorReport(e);

            } else {
                RichieErrorReporting.INSTANCE.sendErrorReport("Unauthorized token, status " + responseCode);
            }

            mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                @Override
                public void onComplete() {
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        } else if (400 <= responseCode && 499 >= responseCode) {
            // Other 4xx statuses delete the batch as well, so the same rejected events are not
            // sent again.
            Log.warn("Error sending data, status code: " + responseCode);
            if (null != e) {
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
            } else {
                RichieErrorReporting.INSTANCE.sendErrorReport("Error sending events, status " + responseCode);
            }

            // Delete the events the server rejected.
            mEventStore.deleteEvents(highestEventNumber);
        } else {
            // Any other status, such as 503, leaves the events in place so the next flush resends
            // them; an error report is sent only when an exception exists and the status is
            // positive.
            Log.warn("Server error sending data, status code: " + responseCode);
            if (null != e && responseCode > 0) {
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
            }
        }
    }

    /**
     * Posts the batch as UTF-8 JSON compressed with gzip and marked by Content-Encoding, with a
     * 30-second read timeout. A failure before queueing leaves the events stored for the next
     * flush.
     */
    private void sendEvents(@NonNull final JSONObject eventsContainer, final long highestEventNumber) {
        final URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
        if (null == url) {
            Log.error("Invalid URL.");
            RichieErrorReporting.INSTANCE.sendErrorReport("No analytics proxy URL");
            return;
        }

        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");

        final String events = eventsContainer.toString();

        final byte[] gzippedBytes = Helpers.getGzippedBytes(events.getBytes(Charset.forName("UTF-8")));
        if (null == gzippedBytes) {
            Log.error("Error gzipping events.");
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not gzip events");
            return;
        }

        urlDownload.setBytesToUpload(gzippedBytes);
        urlDownload.setRequestHeader("Content-Encoding", "gzip");
        urlDownload.setReadTimeout(30000);
        urlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull final URLDownload transfer, boolean succeeded, @Nullable final Exception e) {

                final int responseCode = transfer.getHttpStatusCode();
                // Uses the highestEventNumber captured from this batch rather than a fresh read.
                onEventsSent(responseCode, highestEventNumber, e);
            }
        });

        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    private void startHandler() {

        if (mUploadHandler != null) {
            // Don't start it twice
            return;
        }

        // Start the upload handler
        mUploadHandler = new Handler();

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The first flush comes one interval after starting, and each run reschedules
        // itself until pause removes the callbacks.
        mUploadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushEventQueue();
                // Register the next run
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        }, UPLOAD_TIMER_INTERVAL);
    }

    /**
     * Each buffered listener is passed to getUserToken, which now forwards to the store; the list
     * is dropped afterwards.
     */
    private void updatePendingTokenListeners() {
        // Get user token if somebody is listening
        if (mPendingTokenListeners != null && mPendingTokenListeners.size() > 0) {
            for (IAnalyticsUserTokenDownloader.TokenListener listener : mPendingTokenListeners) {
                getUserToken(listener);
            }
        }
        mPendingTokenListeners = null;
    }

    @Override
    public void addAnalyticsEvent(@NonNull final Event event) {

        // Before start has finished, events are held in memory in arrival order and replayed later
        // by addPendingEvents.
        if (null == mEventStore) {
            if (null == mPendingEvents) {
                mPendingEvents = new ArrayList<>();
            }
            mPendingEvents.add(event);
            return;
        }

        mEventStore.addEventInBackground(event);
    }

    public AnalyticsEventStore getEventStore() {
        return mEventStore;
    }

    public void getUserToken(@NonNull final IAnalyticsUserTokenDownloader.TokenListener listener) {

        if (null != mEventStore) {
            mEventStore.getUserToken(listener);

        } else {

            if (null == mPendingTokenListeners) {
                mPendingTokenListeners = new ArrayList<>();
            }

            mPendingTokenListeners.add(listener);
        }
    }

    public void invalidate() {
        // pause() flushes the queue once, after the plugins consolidate, when the store exists.
        pause();
    }

    public void pause() {

        // Stop the upload handler
        if (null != mUploadHandler) {
            // Removing all callbacks and nulling the handler lets a later resume start a fresh
            // timer.
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }

        if (null != mEventStore) {

            for (EventStorePlugin plugin : mEventStorePlugins) {
                plugin.onConsolidateEvents(mEventStore);
            }

            // Also flush the queue just in case it has stuff
            flushEventQueue();
        }
    }

    public void resume() {
        startHandler();
    }

    public void start(@NonNull final Context context) {

        // The store's constructor asserts it is off the main thread, so the store is built on the
        // background executor and only assigned to mEventStore on the main executor, where the
        // other fields are used.
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                final AnalyticsEventStore eventStore = new AnalyticsEventStore(context, mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mUserTokenDownloader);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        mEventStore = eventStore;

                        // Token listeners are served before buffered events are added, and the
                        // timer and plugin callbacks start only after both lists are drained.
                        updatePendingTokenListeners();
                        addPendingEvents();
                        startHandler();

                        for (EventStorePlugin eventStorePlugin : mEventStorePlugins) {
                            eventStorePlugin.onAnalyticsLoggerInitCompleted(mEventStore);
                        }
                    }
                });
            }
        });
    }
}
