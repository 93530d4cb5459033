/*
 * Holds one process-wide NewsFeedProviderFactory in a mutable property. configure builds a new
 * factory from the given dependencies, passed to the constructor in the same order, and replaces
 * any previous one. NewsFeedsUpdater reads factory and skips a tab while it is null, so configure
 * has to run before feeds can be fetched through it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import java.io.File

public object NewsFeedProviderFactoryHolder {
    /**
     * Null until configure runs; each configure call swaps in a new instance, and providers
     * already handed out by the old factory are not affected here.
     */
    public var factory: NewsFeedProviderFactory? = null

    /**
     * The function-typed parameters are stored uncalled, so they are evaluated later by the
     * factory rather than at configuration time.
     */
    public fun configure(
        downloadQueue: IUrlDownloadQueue,
        mraidFileProvider: () -> File?,
        assetsBaseDir: String,
        displayResolution: IntSize,
        maxSectionFrontImageArticlesCount: Int,
        imageStore: NewsFeedFrontImagesStore,
        networkStateProviderFactory: () -> NetworkStateProvider,
        offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
        newsFeedFrontImagesSizeCalculatorProvider: (String, TabConfiguration?) -> NewsFeedFrontImagesSizeCalculator,
        transformer: FeedTransformer?,
        feedIdProvider: (String)-> String?,
        feedUrlProvider: (String)-> String?,
        mergeConfigProvider: (tabId: String) -> NewsFeedMergeConfiguration?,
        mergeCallerFactory: MergeCallerFactory,
        defaultNewsFeedIds: List<String>?,
        impressionBeaconPoster: ImpressionBeaconPoster
    ) {
        factory = NewsFeedProviderFactory(
            downloadQueue,
            mraidFileProvider,
            assetsBaseDir,
            displayResolution,
            maxSectionFrontImageArticlesCount,
            imageStore,
            networkStateProviderFactory,
            offlineDownloadModeProvider,
            newsFeedFrontImagesSizeCalculatorProvider,
            transformer,
            feedIdProvider,
            feedUrlProvider,
            mergeConfigProvider,
            mergeCallerFactory,
            defaultNewsFeedIds,
            impressionBeaconPoster
        )
    }
}
