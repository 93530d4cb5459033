/*
 * Runs a Runnable in the background through a one-off AsyncTask.
 */
package fi.selbenix.common;

import android.os.AsyncTask;
import android.os.Process;

public class AsyncTaskRunner {

    public static void execute(final Runnable runnable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // Lowers the worker thread's priority so the task competes less with the UI
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
                return null;
            }
        }.execute();
    }
}
