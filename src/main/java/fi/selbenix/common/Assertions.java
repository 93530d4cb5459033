package fi.selbenix.common;

import android.os.Looper;

/**
 * Class for assertions and the related helper methods.
 * In debug builds a failed assertion throws; otherwise it is logged and reported
 * to the assertion callback.
 */
public class Assertions {

    public interface AssertionCallback {
        public void onAssertionFailure(AssertionError assertion);
    }

    public static boolean sDebugBuild = false;

    public static AssertionCallback sAssertionCallback;

    public static boolean threadingAssertionsEnabled = true;

    public static void setDebugBuild(boolean debugBuild) {
        sDebugBuild = debugBuild;
    }

    public static void setAssertionCallback(AssertionCallback assertionCallback) {
        sAssertionCallback = assertionCallback;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            AssertionError error = new AssertionError();

            // Debug builds fail fast; other builds log and report so the app keeps running.
            if (sDebugBuild) {
                throw error;
            }

            // Index 3 skips getStackTrace, getStackTrace's caller frame and assertTrue itself,
            // pointing at the code that asserted.
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.error("Assertion failure at: " + element.toString());

            // Read into a local so a concurrent setter cannot null it between the check and the
            // call.
            AssertionCallback callback = sAssertionCallback;
            if (null != callback) {
                callback.onAssertionFailure(error);
            }
        }
    }

    /**
     * Throws if the current thread is not the main looper thread.
     */
    public static void assertMainThread() {
        // Threading checks throw in every build type, unlike assertTrue; this flag is the only way
        // to turn them off.
        if (!threadingAssertionsEnabled) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be the main thread, was " + Thread.currentThread().getName());
        }
    }

    /**
     * Throws if the current thread is the main looper thread.
     */
    public static void assertNotMainThread() {
        if (!threadingAssertionsEnabled) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be NOT the main thread, was " + Thread.currentThread().getName());
        }
    }
}
