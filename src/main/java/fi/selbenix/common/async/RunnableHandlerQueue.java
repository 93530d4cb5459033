/*
 * Runs Runnables on an Android Handler and also serves as the factory for such queues. A factory
 * instance has no Handler. newMainThreadQueue and newQueue each return a fresh instance bound to a
 * Looper. Posting through an instance that has no Handler throws IllegalStateException.
 */
package fi.selbenix.common.async;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.interfaces.RunnableQueueFactory;

public class RunnableHandlerQueue implements RunnableQueue, RunnableQueueFactory {
    /**
     * Null until a factory method sets it; it decides which thread runs the posted work.
     */
    public Handler mHandler;

    @Override
    public RunnableQueue newMainThreadQueue() {
        RunnableHandlerQueue runnableHandlerQueue = new RunnableHandlerQueue();
        runnableHandlerQueue.mHandler = new Handler(Looper.getMainLooper());
        return runnableHandlerQueue;
    }

    @Override
    public RunnableQueue newQueue() {
        RunnableHandlerQueue runnableHandlerQueue = new RunnableHandlerQueue();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, or Android throws.
        runnableHandlerQueue.mHandler = new Handler();
        return runnableHandlerQueue;
    }

    @Override
    public void post(Runnable runnable) {
        Handler handler = this.mHandler;
        if (handler == null) {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }
        handler.post(runnable);
    }

    @Override
    public void postDelayed(long delayMillis, Runnable runnable) {
        Handler handler = this.mHandler;
        if (handler == null) {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }
        // The argument order is swapped for Handler.postDelayed, which takes the Runnable first.
        handler.postDelayed(runnable, delayMillis);
    }
}
