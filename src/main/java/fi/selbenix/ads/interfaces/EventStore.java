/*
 * Plugins either add events or run their own database work through execute. Both happen on the
 * store's database thread rather than the caller's.
 */
package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

/**
 * The analytics event database as seen by the plugins that write their own tables into it.
 */
public interface EventStore {
    /**
     * Adds the event to the events that are uploaded. Runs on the database thread.
     */
    void addEvent(Event event);

    /**
     * Runs the runnable with the database on the database thread.
     */
    void execute(AsyncDatabaseRunnable runnable);

    /**
     * Receives the open SQLiteDatabase so the plugin can work on its own tables.
     */
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }
}
