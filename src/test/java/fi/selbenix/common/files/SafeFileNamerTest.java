/*
 * Checks that a URL maps to a stable, file-safe name that begins with the URL's last path segment.
 */
package fi.selbenix.common.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SafeFileNamerTest {
    @Test
    public void namesAreSafeStableAndUniqueAndStartWithTheLastSegment() {
        String name = SafeFileNamer.INSTANCE.uniqueFileSystemSafePathComponentFromUrl("https://host.example/feeds/my group?x=1/2");
        // Expected form: the last segment "my group" with the space as an underscore, a hyphen,
        // then 64 lowercase hex digits; the query, slash included, is not part of the segment.
        assertTrue(name, name.matches("my_group-[0-9a-f]{64}"));
        assertEquals(name, SafeFileNamer.INSTANCE.uniqueFileSystemSafePathComponentFromUrl("https://host.example/feeds/my group?x=1/2"));
        // Two URLs whose segments clean to the same "my_group" still get different names, so the
        // hex part depends on the whole URL.
        assertNotEquals(name, SafeFileNamer.INSTANCE.uniqueFileSystemSafePathComponentFromUrl("https://host.example/feeds/my_group?x=1/2"));
    }
}
