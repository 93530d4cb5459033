/*
 * Runs the merge script, read from the content server's data directory (overridable by the
 * contentserver.data system property), on feeds given as JSON strings. It parses the merged result
 * with Gson to check the order and that duplicates are dropped. The merger takes a supplier of
 * script text, so the second test swaps in a script that throws, to show that a failure gives
 * null.
 */
package fi.selbenix.maggio.library.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The merge of the chosen feeds by the stand-in asset pack's merge script, run through the JavaScript engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalNewsFeedsMergerTest {
    private static final String KOTIMAA = "{\"articles\": [{\"id\": \"a\", \"date\": \"Mon, 14 Dec 2026 07:30:00 GMT\"},"
            + " {\"id\": \"b\", \"date\": \"Sun, 13 Dec 2026 16:45:00 GMT\"}]}";
    private static final String URHEILU = "{\"articles\": [{\"id\": \"c\", \"date\": \"Mon, 14 Dec 2026 08:15:00 GMT\"},"
            + " {\"id\": \"a\", \"date\": \"Mon, 14 Dec 2026 07:30:00 GMT\"}]}";

    /**
     * The supplier wraps the checked IOException in an IllegalStateException, so a missing script
     * file surfaces as an unchecked exception instead of an empty script.
     */
    private final LocalNewsFeedsMerger merger = new LocalNewsFeedsMerger(() -> {
        try {
            return Files.readString(Paths.get(System.getProperty("contentserver.data", "stubs/server/data"),
                    "appdata.example/assetpacks/ksml/local-news-merge.js"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    });

    @Test
    public void twoFeedsMergeNewestFirstEachArticleOnce() {
        // Article a is in both feeds, and the third input is not JSON. Three articles come back,
        // so the duplicate counts once and the bad input adds nothing.
        JsonArray merged = JsonParser.parseString(merger.merge(Arrays.asList(KOTIMAA, URHEILU, "not json"))).getAsJsonObject().getAsJsonArray("articles");
        assertEquals(3, merged.size());
        // The articles are ordered by date, newest first: c at 08:15, a at 07:30, then b from the
        // day before.
        assertEquals("c", merged.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("a", merged.get(1).getAsJsonObject().get("id").getAsString());
        assertEquals("b", merged.get(2).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void noFeedsOrAFailingScriptGiveNoFeed() {
        assertNull(merger.merge(Collections.emptyList()));
        // This script reads a property of an undefined value, which throws in the engine, and
        // merge turns that into null.
        assertNull(new LocalNewsFeedsMerger(() -> "function merge(feeds) { return feeds.nothing.length; }").merge(Arrays.asList(KOTIMAA)));
    }
}
