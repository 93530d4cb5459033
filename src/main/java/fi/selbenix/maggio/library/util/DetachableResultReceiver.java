package fi.selbenix.maggio.library.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

/**
 * A {@link ResultReceiver} that allows clearing the listener.
 * <p/>
 * This class keeps only a WeakReference to the receiver; results are forwarded
 * only while the receiver is still alive.
 */
@SuppressLint("ParcelCreator")
public class DetachableResultReceiver extends ResultReceiver {
    /**
     * Stays null until setReceiver is called; onReceiveResult dereferences it without a check, so
     * a result delivered before then throws.
     */
    public WeakReference<Receiver> mRef;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // A collected receiver yields null and the result is dropped silently.
        Receiver r = mRef.get();
        if (r != null) {
            r.onReceiveResult(resultCode, resultData);
        }
    }

    public void setReceiver(Receiver receiver) {
        if (mRef != null) {
            // Clearing the old reference makes a previous receiver stop getting results even if it
            // is still alive elsewhere.
            mRef.clear();
        }
        mRef = new WeakReference<Receiver>(receiver);
    }
}
