/*
 * Declares a factory hook whose nullable result callers must check before opening anything.
 */
package fi.selbenix.maggio.library.news

/**
 * Makes article openers for the screens that open articles; null while no opener can be made yet.
 */
interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}
