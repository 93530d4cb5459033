/*
 * Lets a Robolectric test wait for work that reaches the main looper: runUntil runs what is queued
 * there and sleeps 10 ms between checks, so posts from background threads get their turn, and it
 * fails with an AssertionError once timeoutMillis has passed.
 */
package fi.selbenix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper (where the code posts its callbacks) until a condition holds.
 */
public final class MainLooper {
    private MainLooper() {
    }

    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
