/*
 * Names where an article sits: ungrouped, carousel, collection or small group.
 */
package fi.selbenix.maggio.library.n3k;

public enum ArticleGrouping {
    UNGROUPED,
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP
}
