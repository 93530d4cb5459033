/*
 * postDelayed takes the delay first, so a Kotlin caller can pass the Runnable as a trailing
 * lambda.
 */
package fi.selbenix.common.interfaces;

/**
 * A queue that runs posted work in order, now or after a delay.
 */
public interface RunnableQueue {
    void post(Runnable runnable);

    void postDelayed(long delayMillis, Runnable runnable);
}
