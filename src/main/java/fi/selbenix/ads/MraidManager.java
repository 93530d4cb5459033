/*
 * Keeps a local copy of the MRAID script current. On construction and on every refresh, a
 * background task prunes old files through MraidFiles and reads the current file's modification
 * time. On the main thread it then queues one reusable in-memory download, adding an
 * If-Modified-Since header when a local copy exists. A 200 or 206 reply goes to mraidDownloaded,
 * which writes the script back through MraidFiles on the same executor that the check task uses.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;
import android.os.Process;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

/**
 * Downloads the Richie MRAID and saves it for internal use.
 */

public class MraidManager {
    public final URLDownload mMraidDownload;
    public final IUrlDownloadQueue mDownloadQueue;
    /**
     * Only onPostExecute calls format, and AsyncTask runs that on the main thread. The constructor
     * pins the format to UTC, so the header carries UTC time rather than the device's local time.
     */
    public final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    public final MraidFiles mMraidFiles;
    public final Executor mExecutor;

    public MraidManager(String baseUrl, String mraidVersion, File filesLocation, Executor executor, IUrlDownloadQueue downloadQueue, MraidFiles mraidFiles) {
        mExecutor = executor;
        mDownloadQueue = downloadQueue;
        // mDownloadQueue must be assigned before this call because configureMraidDownload asks the
        // queue for its factory. The URL is built by plain concatenation, so baseUrl needs its
        // trailing slash.
        mMraidDownload = configureMraidDownload(baseUrl + "android/mraid/" + mraidVersion + ".mraid.js");
        mMraidFiles = mraidFiles;

        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The check starts right away from the constructor, so the files, the date format's zone
        // and the download must all be set above this line.
        checkLocalMraidAndStartDownload();
    }

    public void refresh() {
        checkLocalMraidAndStartDownload();
    }

    private void checkLocalMraidAndStartDownload() {
        final AsyncTask<Void, Void, Date> checkForLocalTask = new AsyncTask<Void, Void, Date>() {
            @Override
            protected Date doInBackground(Void... voids) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                mMraidFiles.removeOldMraidFiles();
                File mraidFile = mMraidFiles.getMraidFile();
                // A missing file returns null, which makes onPostExecute queue the download
                // without a conditional header.
                if (!mraidFile.exists()) {
                    Log.warn("MRAID file not found from " + mraidFile.getPath());
                    return null;
                }
                return new Date(mraidFile.lastModified());
            }

            @Override
            protected void onPostExecute(Date lastModified) {
                Log.debug("Starting MRAID download...");
                // The download is null when the URL failed to parse in configureMraidDownload; in
                // that case nothing is ever queued, on any refresh.
                if (mMraidDownload == null) {
                    return;
                }
                if (lastModified != null) {
                    final String httpDate = mHttpDateFormat.format(lastModified);
                    // With this header, a server whose copy is not newer can reply without a body.
                    // The listener saves only 200 or 206 replies, so such a reply leaves the local
                    // file in place.
                    mMraidDownload.setRequestHeader("If-Modified-Since", httpDate);
                }
                mDownloadQueue.queueDownload(mMraidDownload);
            }
        };
        checkForLocalTask.executeOnExecutor(mExecutor);
    }

    private URLDownload configureMraidDownload(String url) {
        final URL downloadURL = URLDownload.getUrlFromString(url);
        if (downloadURL == null) {
            Log.error("Invalid URL.");
            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(downloadURL);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                if (success) {
                    // Any other status, including a not-modified reply, leaves the stored file
                    // untouched.
                    if (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206) {
                        mraidDownloaded(download.getResponseAsUTF8String());
                    }
                }
            }
        });
        return download;
    }

    private void mraidDownloaded(final String mraid) {
        Log.debug("");

        if (mraid == null || mraid.length() == 0) {
            Log.error("Invalid MRAID value.");
            return;
        }

        AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Writing happens off the main thread on the shared executor, the same one that
                // runs the pruning in the check task.
                mMraidFiles.saveMraid(mraid);
                return null;
            }
        };
        saveTask.executeOnExecutor(mExecutor);
    }
}
