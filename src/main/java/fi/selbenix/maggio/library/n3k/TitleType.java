/*
 * Three title kinds: carousel, collection and small list group.
 */
package fi.selbenix.maggio.library.n3k;

public enum TitleType {
    CAROUSEL,
    COLLECTION,
    SMALL_LIST_GROUP
}
