/*
 * Checks KeyValueStore's expiry, deletion and persistence by driving it with a clock that reads
 * the mutable field now and an executor that runs each task at once. Each test sets values, moves
 * now forward in milliseconds, and reads back either from the same store or from a fresh store
 * over the same file. This covers expiry both in memory and while loading.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyValueStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Milliseconds since the epoch returned by the clock lambda; tests add to it to age entries.
     */
    private long now = 1_000_000L;

    private KeyValueStore store(File file) {
        // Runnable::run executes each task on the calling thread, so work handed to the executor
        // has finished before set returns and a second store over the file can read it.
        return new KeyValueStore(file, Runnable::run, () -> new Date(now));
    }

    @Test
    public void entriesExpireAfterTheirMaxAgeAndNullDeletes() throws Exception {
        KeyValueStore store = store(folder.newFile("kv.json"));
        // The max age counts seconds: at 10,000 ms the value is still returned and at 10,001 ms it
        // is gone, so an entry expires only once strictly older than its age.
        store.set("short", "a", 10);
        store.set("long", "b");
        store.set("gone", "c");
        // Setting null removes the key rather than storing a null value.
        store.set("gone", null);

        now += 10_000;
        assertEquals("a", store.get("short"));
        now += 1;
        assertNull(store.get("short"));
        assertEquals("b", store.get("long"));
        assertNull(store.get("gone"));
    }

    @Test
    public void valuesSurviveReloadWithoutExpiredOnes() throws Exception {
        File file = folder.newFile("kv.json");
        KeyValueStore store = store(file);
        store.set("short", "a", 1);
        store.set("long", "b", 100);

        // After 2,000 ms, "short" (1 s) is past its age and "long" (100 s) is not, so the reload
        // skips the former and holds one entry.
        now += 2_000;
        KeyValueStore reloaded = store(file);
        assertEquals(1, reloaded.mEntries.size());
        assertEquals("b", reloaded.get("long"));
    }

    @Test
    public void readsLegacyEntriesAndDropsAllOnABadOne() throws Exception {
        File file = folder.newFile("kv.json");
        // A legacy entry with a value and a date but no max age.
        Files.write(file.toPath(), ("{\"old\":{\"value\":\"v\",\"date\":" + now + "}}").getBytes(StandardCharsets.UTF_8));
        // Aged by exactly six months it is still returned, so such an entry gets the six-month
        // default.
        now += KeyValueStore.SIX_MONTHS_MILLISECONDS;
        assertEquals("v", store(file).get("old"));

        // The "bad" entry has no date, and that one entry discards the whole file, including the
        // valid "old".
        Files.write(file.toPath(), ("{\"old\":{\"value\":\"v\",\"date\":" + now + "},\"bad\":{\"value\":\"w\"}}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, store(file).mEntries.size());
    }
}
