/*
 * Keeps one process-wide LibrarySync, built by configure from the DistributionServiceProvider
 * object and the given collaborators, and hands it out through librarySync.
 */
package fi.selbenix.editions.internal.service

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

/**
 * The lint warning is suppressed because the object keeps a Context through the LibrarySync it
 * holds.
 */
@SuppressLint("StaticFieldLeak")
object LibrarySyncHolder {

    private lateinit var librarySync: LibrarySync

    /**
     * Each call builds a fresh LibrarySync and replaces the previous one; requests still running
     * on the old instance are not canceled here.
     */
    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((String, Throwable?) -> Unit)?,
        onIssuesUpdatedCallback: ((String, Boolean) -> Unit)? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?
    ) {
        librarySync = LibrarySync(
            context,
            DistributionServiceProvider,
            backgroundExecutor,
            issueCatalog,
            syncBroadcaster,
            isMaggioEnabledProvider,
            canSyncIssuesProvider,
            issuesEtagStore,
            storageLocationProvider,
            errorReporter,
            editionsListProviderFactory,
            onIssuesUpdatedCallback
        )
    }

    /**
     * Throws UninitializedPropertyAccessException if configure has not run yet.
     */
    fun librarySync(): LibrarySync {
        return librarySync
    }
}
