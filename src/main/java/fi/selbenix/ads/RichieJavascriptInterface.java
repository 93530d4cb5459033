/*
 * Moves incoming messages onto the main thread. Each postMessageOnUiThread overload posts a task
 * to a main-looper Handler, and that task calls the messageReceived overload with the same
 * arguments. The messageReceived bodies here are empty, so nothing happens unless a subclass
 * overrides them.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.Looper;

public class RichieJavascriptInterface {
    /**
     * Bound to the main looper rather than to the creating thread, so any thread may construct
     * this object and post.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    public void messageReceived(String content) {
    }

    public void postMessageOnUiThread(final String content) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(content);
            }
        });
    }

    public void messageReceived(String base, String parameters, String callback) {
    }

    public void postMessageOnUiThread(final String base, final String parameters,
                                      final String callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base, parameters, callback);
            }
        });
    }

    public void messageReceived(String base, String parameters) {
    }

    public void postMessageOnUiThread(final String base, final String parameters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base, parameters);
            }
        });
    }
}
