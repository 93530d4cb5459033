/*
 * Directory deletion helpers built on commons-io FileUtils. The synchronous version logs and
 * ignores an IOException. The background version runs a fixed number of attempts in an AsyncTask,
 * then logs the last error and invokes the completion callback.
 */
package fi.selbenix.common;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class IOUtils {

    public static final int DEFAULT_DELETE_TRY_COUNT = 3;
    public interface DeleteCompletion {
        void onDeletionCompleted();
    }

    public static void deleteDirQuietly(File directory) {
        try {
            FileUtils.deleteDirectory(directory);
            Log.verbose("directory deleted: " + directory);
        } catch (IOException e) {
            Log.warn("deleting directory failed, ignoring: " + directory, e);
        }
    }

    public static void deleteDirQuietlyInBackground(final File directory, final DeleteCompletion completion) {
        deleteDirQuietlyInBackground(directory, DEFAULT_DELETE_TRY_COUNT, completion);
    }

    /**
     * Delete directory quietly fails when delete fails. This method tries to delete directory
     * multiple times, and calls completion callback when done.
     */
    public static void deleteDirQuietlyInBackground(final File directory,
                                                    final int TRY_COUNT,
                                                    final DeleteCompletion completion) {
        // doInBackground runs on a worker thread and onPostExecute back on the main thread, so the
        // completion callback runs there even when every attempt failed.
        new AsyncTask<Void, Void, Exception>(){
            @Override
            public Exception doInBackground(Void... params) {
                Exception lastException = null;
                // All TRY_COUNT attempts run, and a success resets lastException, so the result
                // reflects only the last attempt. With 3 tries, fail, fail, succeed returns null
                // and logs nothing; a count of 0 returns null at once.
                for (int i = 0; i < TRY_COUNT; i++) {
                    try {
                        FileUtils.deleteDirectory(directory);
                        Log.verbose("directory deleted: " + directory);
                        lastException = null;
                    } catch (Exception e) {
                        lastException = e;
                        // Waits 200 ms after a failed attempt before the next one; an interrupt
                        // just ends the wait early.
                        try { Thread.sleep(200); } catch (InterruptedException e1) { /* ignore */ }
                    }
                }
                return lastException;
            }

            @Override
            public void onPostExecute(Exception exception) {
                if (exception != null) {
                    Log.error(exception);
                }
                if (completion != null) {
                    completion.onDeletionCompleted();
                }
            }
        }.execute();

    }

}
