/*
 * Starts a round of feed downloads for the user's filtered tabs plus locally added feed tabs, and
 * calls completion through the UI thread executor once every provider has reported. Tabs are
 * gathered on the calling thread, while providers are fetched and preloaded on the CPU executor.
 * One shared listener counts down provider URLs and, when the list empties, runs completion once
 * on the main thread and unregisters itself. Afterwards the factory is asked to purge feed folders
 * outside the collected URL list.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.concurrent.Executor

public class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences
) {
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    public fun updateNewsFeeds(completion: () -> Unit) {

        // A null tab list posts completion and downloads nothing.
        val tabConfigurations: MutableList<TabConfiguration?> = userProfile.getTabConfigurationsFilteredWithTabGroups()?.toMutableList()
            ?: run {
                mainThreadExecutor.execute {
                    completion()
                }
                return
            }

        val localNewsFeedIds: Array<String> =  LocalNewsFeedIdListManager(sharedPreferences).ids
        val localTabConfigurations: ArrayList<TabConfiguration?> =  ArrayList<TabConfiguration?>()
        // For each stored id, the first tab with that identifier is appended; ids with no match
        // are skipped, and a tab already in the filtered list can appear twice.
        for (id in localNewsFeedIds) {
            userProfile.getTabConfigurations()?.firstOrNull { configuration -> configuration.identifier == id }?.let {
                localTabConfigurations.add(
                    it
                )
            }
        }
        tabConfigurations.addAll(localTabConfigurations)
        backgroundExecutor.execute(Runnable {
            val urls: ArrayList<String> = ArrayList()
            val newsFeedProviders: ArrayList<NewsFeedProvider> = ArrayList()
            val providerUrls: ArrayList<String> = ArrayList()

            for (tabConfiguration in tabConfigurations) {
                val newsFeedConfig = tabConfiguration?.newsFeedConfig ?: continue
                // Collected even when no provider is obtained, so these URLs are still passed to
                // purgeOldFeedFolders.
                urls.add(newsFeedConfig.url)
                // A null factory or null provider skips the tab.
                val provider = NewsFeedProviderFactoryHolder.factory
                    ?.getNewsFeedProvider(newsFeedConfig)
                    ?: continue
                newsFeedProviders.add(provider)
                providerUrls.add(newsFeedConfig.url)
            }

            // With no providers, completion is posted immediately.
            if (newsFeedProviders.isEmpty()) {
                mainThreadExecutor.execute(Runnable {
                    completion()
                })
            } else {
                val listener: NewsFeedProvider.NewsFeedUpdateListener =
                    object : NewsFeedProvider.NewsFeedUpdateListener {
                        // Completion waits until every URL with a provider has reported once; duplicate URLs need
                        // one report per entry since remove drops a single occurrence.
                        var urlsToUpdate: MutableList<String> = providerUrls.toMutableList()
                        // Once the list is empty, every later report also finds it empty and posts
                        // again; this flag, touched only in main-thread tasks, limits completion
                        // to one call.
                        var completionCalled = false

                        override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
                            // A URL not in the list, or already removed, leaves the list
                            // unchanged.
                            urlsToUpdate.remove(url)
                            if (!urlsToUpdate.isEmpty()) {
                                return // Still waiting for some feeds to update
                            }

                            mainThreadExecutor.execute {
                                if (completionCalled) {
                                    return@execute  // Completion already called
                                }

                                completionCalled = true
                                completion()

                                for (provider in newsFeedProviders) {
                                    // Removal happens inside the posted task, so providers can
                                    // still report to this listener until it runs.
                                    provider.removeListener(this)
                                }

                            }
                        }
                    }

                for (newsFeedProvider in newsFeedProviders) {
                    // Registered before preload so a result delivered during preload still counts;
                    // if that provider is already updating, preload returns and the listener waits
                    // for the download in flight.
                    newsFeedProvider.addListener(listener)
                    newsFeedProvider.preload()
                }
            }

            // Runs right after the preloads start, not after completion; with a null factory
            // nothing is purged.
            NewsFeedProviderFactoryHolder.factory?.purgeOldFeedFolders(urls.toTypedArray())
        })
    }
}
