/*
 * Lists two screen states, an editor and an empty list of IDs.
 */
package fi.selbenix.maggio.library.localnews;

public enum Screen {
    EDITOR,
    EMPTY_IDS_LIST
}
