/*
 * String key-value store with per-entry expiry, held in memory and mirrored to a JSON file. The
 * constructor loads the file, drops its whole content if any entry fails to parse, and then
 * discards expired entries. Reads check expiry lazily and remove stale entries. Each change
 * serializes the full map and writes it to disk as a task on the supplied executor, so the file
 * can lag behind memory. Time comes from the injected Clock, and max ages are kept in milliseconds
 * while the public set takes seconds.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueStore implements ReadWriteKeyValueStore {
    /**
     * 1000 × 60 × 60 × 24 × 180 = 15,552,000,000 ms, which is 180 days. The 1000L literal makes
     * the product long, so it does not overflow int.
     */
    public static final long SIX_MONTHS_MILLISECONDS = 1000L * 60 * 60 * 24 * 180;

    public final Map<String, Entry> mEntries = new HashMap<>();
    public final Clock mClock;
    public final File mEntriesFile;
    public final Executor mExecutor;

    public KeyValueStore(File persistenceFile, Executor executor, Clock clock) {
        mEntriesFile = persistenceFile;
        mExecutor = executor;
        mClock = clock;
        readPersistedValues();
    }

    /**
     * Returns a new map holding only entries still within their max age at the clock's current
     * time. The input map is left unchanged.
     */
    private Map<String, Entry> getPrunedEntries(Map<String, Entry> entries) {
        HashMap<String, Entry> prunedEntries = new HashMap<>();

        for (String key : entries.keySet()) {
            Entry entry = entries.get(key);
            if (isEntryValid(entry)) {
                prunedEntries.put(key, entry);
            }
        }

        return prunedEntries;
    }

    /**
     * All or nothing: one value that is not an object with the required fields empties the result,
     * so the store starts blank rather than partly loaded.
     */
    public static Map<String, Entry> getValidatedEntries(JSONObject jsonObject) {
        HashMap<String, Entry> entries = new HashMap<>();
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            Entry entry;
            try {
                JSONObject value = jsonObject.getJSONObject(key);
                entry = new Entry(value);
            } catch (JSONException e) {
                // This is unrecoverable. Clear the whole store.
                Log.error(e);
                entries.clear();
                return entries;
            }

            entries.put(key, entry);
        }
        return entries;
    }

    private boolean isEntryValid(Entry entry) {
        // An entry stays valid while the elapsed milliseconds are at most its max age. For
        // example, an entry created at 1,000 with max age 500 is valid at 1,500 and expired at
        // 1,501.
        long diff = mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime();
        return diff <= entry.getMaxAge();
    }

    private void persistValues() {
        final JSONObject entriesJsonObject = new JSONObject();

        // The snapshot is built on the calling thread. If any entry fails to serialize, nothing is
        // written.
        for (String entryKey : mEntries.keySet()) {
            Entry entry = mEntries.get(entryKey);
            try {
                entriesJsonObject.put(entryKey, entry.getJsonObject());
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
        }

        // Only the file write is deferred. The JSON snapshot was already taken, so later map
        // changes do not alter this write.
        mExecutor.execute(() -> {
            Helpers.saveStringToDisk(mEntriesFile, entriesJsonObject.toString());
        });
    }

    private void readPersistedValues() {
        JSONObject entriesJsonObject = Helpers.loadJsonObject(mEntriesFile);
        // When the loader returns null, the map stays empty.
        if (entriesJsonObject == null) {
            return;
        }

        Map<String, Entry> entries = getValidatedEntries(entriesJsonObject);
        entries = getPrunedEntries(entries);

        mEntries.clear();
        mEntries.putAll(entries);
    }

    public void clear() {
        mEntries.clear();
        persistValues();
    }

    @Override
    public String get(String key) {
        Entry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }

        // An expired entry is removed and the smaller map is persisted, so it also disappears from
        // the file.
        if (!isEntryValid(entry)) {
            mEntries.remove(key);
            persistValues();
            return null;
        }

        return entry.getValue();
    }

    @Override
    public void set(String key, String value) {
        set(key, value, SIX_MONTHS_MILLISECONDS / 1000.);
    }

    @Override
    public void set(String key, String value, double maxAge) {
        // A null value deletes the key. In both branches the whole map is persisted afterwards.
        if (value != null) {
            // maxAge is in seconds, so 1.5 becomes 1,500 ms, and the cast truncates anything below
            // a millisecond.
            Entry entry = new Entry(value, mClock.getCurrentDate(), (long) (1000 * maxAge));
            mEntries.put(key, entry);
        } else {
            mEntries.remove(key);
        }

        persistValues();
    }

    public static class Entry {
        public static final String VALUE_KEY = "value";
        public static final String CREATION_DATE_KEY = "creation_date";
        public static final String MAX_AGE_KEY = "max_age";

        public Entry(String value, Date creationDate, long maxAge) {
            mValue = value;
            mCreationDate = creationDate;
            mMaxAge = maxAge;
        }

        /**
         * Entries with a "date" field get the 180-day default. All others need both
         * "creation_date" and "max_age", and a missing field throws JSONException.
         */
        public Entry(JSONObject jsonObject) throws JSONException {
            mValue = jsonObject.getString(VALUE_KEY);
            // Older format without a max age.
            if (jsonObject.has("date")) {
                mCreationDate = new Date(jsonObject.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            } else {
                mCreationDate = new Date(jsonObject.getLong(CREATION_DATE_KEY));
                mMaxAge = jsonObject.getLong(MAX_AGE_KEY);
            }
        }

        public Date getCreationDate() {
            return mCreationDate;
        }

        public JSONObject getJsonObject() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(VALUE_KEY, mValue);
                jsonObject.put(CREATION_DATE_KEY, mCreationDate.getTime());
                jsonObject.put(MAX_AGE_KEY, mMaxAge);
                return jsonObject;
            } catch (JSONException e) {
                Log.error(e);
            }

            return null;
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        public String getValue() {
            return mValue;
        }

        public final String mValue;
        public final Date mCreationDate;
        public final long mMaxAge;
    }
}
