/*
 * Maps a null group id to a fixed default key; non-null ids pass through unchanged.
 */
package fi.selbenix.maggio.library.model;

public final class CurrentTabListHolderKt {
    public static final String KEY_RICHIE_LIBRARY_GROUP_ID = "_richie_library_";

    
    public static final String groupIdOrDefault(String groupId) {
        return groupId == null ? KEY_RICHIE_LIBRARY_GROUP_ID : groupId;
    }
}
