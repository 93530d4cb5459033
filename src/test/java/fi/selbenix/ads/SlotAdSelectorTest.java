/*
 * Runs SlotAdSelector over the inline selector script and a real KeyValueStore, checking each Java
 * call against what the script does. The store is shared by the selector and the assertions, so
 * parameters written by the script through window can be read back together with their max ages. A
 * second selector over the same store takes the first one's state to check that state round-trips.
 * Release and a script that fails to evaluate close the run.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlotAdSelectorTest {
    // A selector script in the shape the app downloads: a global adSelector whose instance
    // answers the calls of SlotAdSelector, reaching the stored parameters through window.
    private static final String SCRIPT = "var adSelector = { getInstance: function () {\n"
            + "  var enabled = {}, shown = {};\n"
            + "  return {\n"
            + "    enableAd: function (id) { enabled[id] = true; },\n"
            + "    getAdList: function () { return [{ id: 'a1', url: 'https://ads.example/a1.zip' }]; },\n"
            + "    getState: function () { return { shown: shown }; },\n"
            + "    setState: function (state) { shown = JSON.parse(state).shown; },\n"
            + "    getAd: function (config) {\n"
            + "      if (!enabled['a\"1']) return null;\n"
            + "      return { id: 'a\"1', slot: config.slotName, user: window.richieGlobalParams('user') };\n"
            + "    },\n"
            + "    didShowAdForSlot: function (id, slot) { shown[slot] = id; window.setRichieGlobalParams('last', id, 60); },\n"
            + "    didNotShowAdForSlot: function (id, slot) { window.setRichieGlobalParams('missed', slot, 0); }\n"
            + "  };\n"
            + "} };\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The store that the script reaches through window.richieGlobalParams and
     * window.setRichieGlobalParams.
     */
    private KeyValueStore store;

    @Before
    public void setUp() throws Exception {
        // The clock is fixed at the epoch, so no entry written during a test ever expires.
        store = new KeyValueStore(folder.newFile("params.json"), Runnable::run, () -> new Date(0));
    }

    @Test
    public void runsTheSelectorScriptWithTheStoredParameters() throws Exception {
        store.set("user", "u1");
        SlotAdSelector selector = new SlotAdSelector(SCRIPT, store);

        // Before enableAd, the script's getAd returns a JavaScript null, which comes back as the
        // four-character string "null".
        assertEquals("null", selector.getAd("top"));
        assertEquals("[{\"id\":\"a1\",\"url\":\"https://ads.example/a1.zip\"}]", selector.getAdList());
        // The id contains a double quote, so the call only matches the script's enabled['a"1']
        // check if the argument reaches the script correctly escaped.
        selector.enableAd("a\"1");
        JSONObject ad = new JSONObject(selector.getAd("top"));
        assertEquals("a\"1", ad.getString("id"));
        assertEquals("top", ad.getString("slot"));
        // "u1" travelled from the store through window.richieGlobalParams('user') into the
        // script's result.
        assertEquals("u1", ad.getString("user"));

        selector.adDidDisplay("a\"1", "top");
        selector.adDidNotDisplay("a\"1", "side");
        assertEquals("a\"1", store.get("last"));
        // The script passes 60 as the max age, and it is stored as 60,000 ms.
        assertEquals(60_000, store.mEntries.get("last").getMaxAge());
        // A max age of 0 from the script means the store's six-month default.
        assertEquals(KeyValueStore.SIX_MONTHS_MILLISECONDS, store.mEntries.get("missed").getMaxAge());

        SlotAdSelector next = new SlotAdSelector(SCRIPT, store);
        next.setState(selector.getState());
        // The state carries the slot shown by the first selector, with the quote in the id escaped
        // in the JSON text.
        assertEquals("{\"shown\":{\"top\":\"a\\\"1\"}}", next.getState());

        selector.release();
        // After release, getAd yields a Java null, not the string "null".
        assertNull(selector.getAd("top"));
    }

    @Test
    public void aBrokenScriptFailsConstruction() {
        // The object literal is never closed; the evaluation error comes out of the constructor as
        // a RuntimeException.
        assertThrows(RuntimeException.class, () -> new SlotAdSelector("var adSelector = {", store));
    }
}
