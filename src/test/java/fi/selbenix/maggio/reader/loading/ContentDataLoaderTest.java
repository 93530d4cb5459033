/*
 * Checks how ContentDataLoader turns a page's JSON into links. parseLink reads a single link
 * object, and loadContentData reads a whole gzip-compressed file. A link needs an area r of four
 * numbers, read as left, top, width and height, and an address u. Anything short of that gives
 * null, and such links are left out of the loaded list.
 */
package fi.selbenix.maggio.reader.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.ContentDataLink;

/** The link areas of a page's content data: [left, top, width, height] in page points and an address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentDataLoaderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Compresses the JSON into a new temporary file because loadContentData reads gzip. The stream
     * is closed before loading so that the gzip trailer is written.
     */
    private ContentData load(String json) throws Exception {
        File file = mFolder.newFile();
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new ContentDataLoader().loadContentData(file);
    }

    private static ContentDataLink link(String json) throws Exception {
        return new ContentDataLoader().parseLink(new JSONObject(json));
    }

    @Test
    public void aLinkTakesItsAreaAndAddress() throws Exception {
        ContentDataLink link = link("{\"r\": [10, 0, 30, 40.5], \"u\": \"https://example.com/a?b=1\"}");
        // Width and height become right and bottom: 10 + 30 = 40 and 0 + 40.5 = 40.5.
        assertEquals(new RectF(10, 0, 40, 40.5f), link.getArea());
        assertEquals("https://example.com/a?b=1", link.getURL().toString());
    }

    @Test
    public void linksWithoutAUsableAreaOrAddressAreLeftOut() throws Exception {
        // Each of these gives null: no area, only three numbers, zero width, a negative left, a
        // non-numeric height, no address, or an address that is not a URL.
        assertNull(link("{\"u\": \"https://example.com/\"}"));
        assertNull(link("{\"r\": [0, 0, 10], \"u\": \"https://example.com/\"}"));
        assertNull(link("{\"r\": [0, 0, 0, 10], \"u\": \"https://example.com/\"}"));
        assertNull(link("{\"r\": [-1, 0, 5, 10], \"u\": \"https://example.com/\"}"));
        assertNull(link("{\"r\": [0, 0, 5, \"x\"], \"u\": \"https://example.com/\"}"));
        assertNull(link("{\"r\": [0, 0, 5, 10]}"));
        assertNull(link("{\"r\": [0, 0, 5, 10], \"u\": \"sivu 3\"}"));

        // The first link's address is not a URL, so only the second link is kept.
        ContentData data = load("{\"links\": [{\"r\": [0, 0, 5, 10], \"u\": \"nothing\"}, {\"r\": [1, 2, 3, 4], \"u\": \"https://example.com/\"}]}");
        assertEquals(1, data.getLinks().size());
        assertEquals("https://example.com/", data.getLinks().get(0).getURL().toString());
    }

    @Test
    public void dataWithNeitherLinksNorCrosswordsIsNone() throws Exception {
        // Data with no links or crosswords key gives null, and so does text that is not JSON.
        assertNull(load("{\"feat\": {}}"));
        assertNull(load("not json"));
        // An empty links array still gives a ContentData, but its lists are null rather than
        // empty.
        ContentData empty = load("{\"links\": []}");
        assertNull(empty.getLinks());
        assertNull(empty.getCrosswords());
    }
}
