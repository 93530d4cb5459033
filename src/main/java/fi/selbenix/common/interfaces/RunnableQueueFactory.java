/*
 * Each call returns a new RunnableQueue; the main-thread one is for work that touches views.
 */
package fi.selbenix.common.interfaces;

/**
 * Makes queues that run their work on the main thread or on the calling thread.
 */
public interface RunnableQueueFactory {
    RunnableQueue newMainThreadQueue();

    RunnableQueue newQueue();
}
