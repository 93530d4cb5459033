/*
 * setListener accepts null to detach the listener. onIssuesLoaded receives the loader itself, so
 * one listener can serve several loaders.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Loads a set of catalog issues and reports it to the listener on every refresh. A loader listens
 * to the catalog only between resume and pause.
 */
interface IssueLoader {
    fun setListener(listener: IssueLoaderListener?)

    fun pause()

    fun refresh()

    fun resume()

    interface IssueLoaderListener {
        // JvmSuppressWildcards makes Java implementers see List<CatalogEntry> rather than List<?
        // extends CatalogEntry>.
        fun onIssuesLoaded(loader: IssueLoader, issues: List<@JvmSuppressWildcards CatalogEntry>)
    }
}
