/*
 * Feeds the decorator a fixed context map and compares the decorated URLs with expected strings.
 */
package fi.selbenix.common.analytics;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The analytics values that the decorator puts into a tab URL's placeholder parameters. */
public class UrlAnalyticsDecoratorTest {
    /**
     * The supplier's map gives the values for __Name__ placeholders; any name missing from it
     * becomes empty.
     */
    private final UrlAnalyticsDecorator decorator = new UrlAnalyticsDecorator(() -> {
        Map<String, Object> context = new HashMap<>();
        context.put("BundleID", "fi.keskisuomalainen.areader");
        context.put("SessionId", "s 1");
        return context;
    });

    @Test
    public void placeholdersGetTheirValuesAndUnknownOnesEmpty() {
        // "s 1" is percent-encoded to s%201, __UserId__ has no context value and becomes empty,
        // and the other parameters and the fragment stay as they were.
        assertEquals("https://newsprovider.example/services/?app=fi.keskisuomalainen.areader&s=s%201&user=&from=tab#top",
                decorator.decorateUrl("https://newsprovider.example/services/?app=__BundleID__&s=__SessionId__&user=__UserId__&from=tab#top"));
    }

    @Test
    public void urlWithoutPlaceholdersStaysAsWritten() {
        // Without placeholders, nothing is re-encoded: the lowercase %7e survives.
        assertEquals("https://newsprovider.example/services/?a=%7e&from=tab", decorator.decorateUrl("https://newsprovider.example/services/?a=%7e&from=tab"));
        // Input that is not a URL comes back unchanged, even with a placeholder in it.
        assertEquals("not a url __BundleID__", decorator.decorateUrl("not a url __BundleID__"));
    }
}
