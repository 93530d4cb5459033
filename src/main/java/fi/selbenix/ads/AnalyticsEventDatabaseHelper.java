/*
 * Defines the SQLite schema for the analytics event store: an events table with a token table, a
 * network events table and an ad inventory events table. Each of the three event tables has a
 * trigger that deletes rows more than 10000 ids behind the newest one. The helper opens a per-app
 * database file named by a FilenameProvider, creates every table on first open and adds the
 * missing ones on upgrade. It refuses downgrades and can delete and reopen the file through
 * recreateDatabase().
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

public class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
    public static final String BASE_DATABASE_FILENAME = "richie-events.db";

    /**
     * Schema versions: each step after LAUNCH added one table, and CURRENT is the version passed
     * to SQLiteOpenHelper.
     */
    public interface Versions {
        int LAUNCH           = 1;
        int NETWORK_EVENTS   = 2;
        int AD_INVENTORY     = 3;
        int CURRENT          = AD_INVENTORY;
    }

    /**
     * Column names for the events table; _ID comes from BaseColumns.
     */
    public static class Event implements BaseColumns {
        public static final String TABLE_NAME = "EVENTS";
        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_DATE = "DATE";
        public static final String COLUMN_PARAMETERS = "PARAMETERS";
        public static final String COLUMN_TOKEN = "TOKEN";
    }

    /**
     * The token is the primary key, so inserting the same token twice violates the constraint.
     */
    public static class Token implements BaseColumns {
        public static final String TABLE_NAME = "TOKENSTORE";
        public static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class NetworkEvent implements BaseColumns {
        public static final String TABLE_NAME = "NETWORKEVENT";
        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_DATE = "DATE";
        public static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    public static class AdInventoryEvent implements BaseColumns {
        public static final String TABLE_NAME = "ADINVENTORYEVENT";
        public static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        public static final String COLUMN_DATE = "DATE";
        public static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    /**
     * Creates the version 1 schema: the events table, its size-limit trigger and the token table.
     */
    public static void createBaseTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + Event.TABLE_NAME
                + " (" + Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Event.COLUMN_NAME + " TEXT NOT NULL,"
                + Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + Event.COLUMN_PARAMETERS + " TEXT,"
                + Event.COLUMN_TOKEN + " TEXT)");

        database.execSQL("CREATE TABLE " + Token.TABLE_NAME
                + " (" + Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL)");

        createEventLimitTrigger(database, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    public static void createNetworkEventsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME
                + " (" + NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NetworkEvent.COLUMN_NAME + " TEXT NOT NULL,"
                + NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + NetworkEvent.COLUMN_PARAMETERS + " TEXT)");

        createEventLimitTrigger(database, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    /**
     * Unlike the other event tables, PARAMETERS here is NOT NULL, so every ad inventory row must
     * carry parameters.
     */
    public static void createAdInventoryEventsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME
                + " (" + AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL,"
                + AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL)");

        createEventLimitTrigger(database, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    /**
     * After each insert, rows whose key is at most max(key) - 10000 are deleted. For example, when
     * the max id reaches 10500, ids 1 to 500 go. AUTOINCREMENT keeps ids rising, so the newest
     * rows survive.
     */
    public static void createEventLimitTrigger(SQLiteDatabase database, String triggerName, String tableName, String keyColumn) {
        database.execSQL("create trigger " + triggerName + " after insert on " + tableName + " " +
                "begin " +
                "delete from " + tableName + " where " + keyColumn + " <= " +
                "(select max(" + keyColumn + ") from " + tableName + ") - 10000; " +
                "end;");
    }

    public interface FilenameProvider {
        String getFilename();
    }

    public static boolean deleteDatabase(Context context, String appId) {
        return context.deleteDatabase(getDefaultFilenameProvider(appId).getFilename());
    }

    public static FilenameProvider getDefaultFilenameProvider(final String appId) {
        // For an appId of "demo", the filename is "demo.richie-events.db".
        return () -> appId + "." + BASE_DATABASE_FILENAME;
    }

    public AnalyticsEventDatabaseHelper(Context context, FilenameProvider filenameProvider) {
        // The file name is fixed at construction; SQLiteOpenHelper opens or creates the file on
        // the first getReadableDatabase() or getWritableDatabase() call.
        super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createBaseTables(sqLiteDatabase);
        createNetworkEventsTable(sqLiteDatabase);
        createAdInventoryEventsTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);

        // A version 1 database gets both newer tables and a version 2 database gets only the ad
        // inventory table; the base tables exist from version 1 on.
        if (oldVersion < Versions.AD_INVENTORY) {
            if (oldVersion < Versions.NETWORK_EVENTS) {
                createNetworkEventsTable(sqLiteDatabase);
            }
            if (oldVersion < Versions.AD_INVENTORY) {
                createAdInventoryEventsTable(sqLiteDatabase);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Opening a file whose version is newer than CURRENT fails here instead of using an
        // unknown schema.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    /**
     * Closes the given handle, deletes the file together with its companion journal files, then
     * reopens it, which runs onCreate on the empty database.
     */
    public SQLiteDatabase recreateDatabase(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.close();
        SQLiteDatabase.deleteDatabase(new File(sqLiteDatabase.getPath()));
        SQLiteDatabase writableDatabase = getWritableDatabase();

        // The reopened handle must be a new object, not the closed one.
        Assertions.assertTrue(sqLiteDatabase != writableDatabase);
        return writableDatabase;
    }
}
