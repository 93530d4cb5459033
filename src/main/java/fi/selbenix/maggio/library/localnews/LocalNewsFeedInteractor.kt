/*
 * Builds a merged local news feed from the saved list of tab ids and reports the outcome to
 * registered listeners. update() reads the ids, turns each into a feed provider through the
 * factory, resolves the merge script file from the asset pack, then wires these into a
 * LocalNewsFeedProvider and forwards its success or error to each listener still reachable.
 * Listeners are held by weak reference, so one that is no longer referenced elsewhere silently
 * stops receiving calls. Each early failure reports an Exception with a short message and returns
 * without building a provider.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder

import java.io.File
import java.lang.ref.WeakReference

class LocalNewsFeedInteractor(private val tabGroupConfig: TabGroupConfig) {
    interface LocalNewsFeedInteractorListener {
        /**
         * Notifies listener on successfully update
         */
        fun onUpdateContent(feed: NewsFeed)

        /**
         * Notifies listener on unsuccessfully update
         */
        fun onFailUpdatingContent(error: Exception)
    }

    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> =
        Provider.localNewsFeedIdListManager

    /**
     * The factory of the feed providers from which the local news feed will be extracted
     */
    private val feedProviderFactory: NewsFeedProviderFactory? =
        NewsFeedProviderFactoryHolder.factory

    /**
     * Local news feed provider
     */
    private var localNewsFeedProvider: LocalNewsFeedProvider? = null

    /**
     * Asset pack
     */
    private val assetPack: AssetPack? = AssetPackHolder.assetPack

    /**
     * Cleared references stay in the list and are skipped when notifying; addListener compares
     * against the referent, so the same listener is registered at most once.
     */
    private var listeners = mutableListOf<WeakReference<LocalNewsFeedInteractorListener>>()


    private fun notifyListenersOnFailUpdatingContent(e: Exception) {
        listeners.forEach {
            it.get()?.onFailUpdatingContent(e)
        }
    }

    private fun notifyListenersOnUpdateContent(feed: NewsFeed) {
        listeners.forEach {
            it.get()?.onUpdateContent(feed)
        }
    }

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        if (listeners.none { it.get() == listener }) {
            listeners.add(WeakReference(listener))
        }
    }


    fun removeListener(listener: LocalNewsFeedInteractorListener) {
        listeners.firstOrNull {
            it.get() == listener
        }?.let {
            listeners.remove(it)
        }
    }

    fun update() {
        val ids = localNewsFeedIdListManager.get()?.ids ?: run {
            val exMsg = "Unable to get local feeds ids"
            notifyListenersOnFailUpdatingContent(Exception(exMsg))
            return
        }

        if (ids.isEmpty()) {
            val exMsg = "Empty ids"
            notifyListenersOnFailUpdatingContent(Exception(exMsg))
            return
        }

        // Ids the factory cannot map are dropped silently, and all of them are dropped when the
        // factory is null, so fewer feeds than ids may reach the merge.
        val feedsProviders =
            ids.mapNotNull { id -> feedProviderFactory?.getNewsFeedProviderFromTabId(id) }.toList()

        val feedsDataProvider = FeedsDataProvider(feedsProviders)

        val mergeFunctionAsset = tabGroupConfig.feedMergeFunctionAsset ?: run {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return
        }

        val mergeFunctionPath = assetPack?.getFilePath(mergeFunctionAsset) ?: run {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return
        }

        val feedsMerger =
            LocalNewsFeedsMerger(functionProvider = { Helpers.loadStringFromDisk(File(mergeFunctionPath))
            })

        val lnfProvider = LocalNewsFeedProvider(
            localFeedId = tabGroupConfig.feedMergeFunctionFeedIdentifier,
            feedsDataProvider = feedsDataProvider,
            feedsMerger = feedsMerger,
            feedTransformer = feedProviderFactory?.feedTransformer
        ).also {
            // Stored in a field; each update() replaces the provider built by the previous call.
            localNewsFeedProvider = it
        }

        lnfProvider.update().success({
            notifyListenersOnUpdateContent(it)
        }).error({
           // Wrapped so that listeners receive an Exception whatever the error callback passes.
           val ex = Exception(it)
            notifyListenersOnFailUpdatingContent(ex)
        })
    }
}
