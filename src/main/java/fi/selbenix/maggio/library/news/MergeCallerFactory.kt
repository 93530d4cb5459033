/*
 * Builds a MergeCaller for a given merge configuration once the shared asset access has been
 * produced, passing on the factory's scheduler and URL factory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

data class MergeCallerFactory(
    private val assetAccess: Single<AssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {

    /**
     * makeMerge is not passed, so each caller uses the default merger. Nothing is built until the
     * returned Single is subscribed.
     */
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> =
        this.assetAccess.map { assetAccess ->
            MergeCaller(
                assetAccess = assetAccess,
                config = config,
                scheduler = scheduler,
                urlSingleFactory = urlSingleFactory,
            )
        }
}
