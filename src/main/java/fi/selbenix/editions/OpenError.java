/*
 * Lists the failure reasons passed to EditionPresenter open callbacks.
 */
package fi.selbenix.editions;

public enum OpenError {
    EDITION_NOT_DOWNLOADED,
    EDITION_NOT_FOUND,
    EDITION_USER_NO_ACCESS,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_OPENING_ERROR
}
