/*
 * Merges a list of maps into one insertion-ordered map; later maps overwrite earlier keys, so
 * [{a:1},{a:2}] gives {a:2}.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StylingLogKt {
    public static final Map<String, Object> flatten(List<? extends Map<String, ?>> list) {
        Map<String, Object> linkedHashMap = new LinkedHashMap<>();
        for (Map<String, ?> map : list) {
            linkedHashMap.putAll(map);
        }
        return linkedHashMap;
    }
}
