/*
 * Holds two static helpers for header text: one collapses multi-valued header maps into one string
 * per key, and one strips text down to tab and printable ASCII.
 */
package fi.selbenix.common.urldownload;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderUtils {

    // Joins multiple values of a header into one comma-separated value.
    public static Map<String, String> getFlattenedHeaderFields(Map<String, List<String>> headerFields) {
        Map<String, String> flattenedHeaderFields = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            String key = entry.getKey();
            StringBuilder values = new StringBuilder();
            Iterator<String> iterator = entry.getValue().iterator();
            // For values ["a", "b"] this gives "a, b". An empty list still keeps the key, mapped
            // to "".
            if (iterator.hasNext()) {
                values.append(iterator.next());
                while (iterator.hasNext()) {
                    values.append(", ").append(iterator.next());
                }
            }
            flattenedHeaderFields.put(key, values.toString());
        }
        return flattenedHeaderFields;
    }

    // Decomposes accented characters and keeps only tabs and printable ASCII characters.
    public static String lossyConvertToAscii(String value) {
        // NFD splits "é" into "e" plus a combining accent, and the accent is dropped below, so
        // "café" becomes "cafe". Characters with no ASCII base are dropped entirely.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < normalized.length(); ++i) {
            char c = normalized.charAt(i);
            // Keeps codes 32 to 126 and tab. Newlines and other control characters are removed.
            if (c == '\t' || (c > 31 && c < 127)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
