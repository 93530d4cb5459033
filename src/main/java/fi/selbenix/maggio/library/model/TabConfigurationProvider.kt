package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder

/**
 * Filters tab configurations based on [UserProfile.getTabConfigurationsFilteredWithTabGroups]
 * and tab lists.
 *
 * Also registers [NewsFeedProvider.NewsFeedUpdateListener] on the [NewsFeedProvider]s returned
 * from the [NewsFeedProviderFactory] for each news tab that is enabled by the tabs param, and
 * triggers filtering and notifying [UpdateListener.onTabConfigurationUpdated] if the status of its
 * content changes.
 *
 * Always uses the [NewsFeed]'s getter named [NewsFeed.getVisibleItems], never
 * [NewsFeed.getArticles], when filtering news tabs.
 */
class TabConfigurationProvider(private val userProfile: UserProfile,
   private val updateListener: UpdateListener,
   private val tabs: List<String>?) : UserProfile.AppConfigListener, NewsFeedProvider.NewsFeedUpdateListener {

	var currentTabConfigurations: Array<TabConfiguration>? = null
	private val currentNewsContentStatus: HashMap<String, Boolean> = HashMap()

	init {
		userProfile.addAppConfigListener(this)
		updateFromUserProfile()
	}

	override fun onAppConfigUpdated() {
		updateFromUserProfile()
	}

	interface UpdateListener {
		fun onTabConfigurationUpdated(configurations: Array<TabConfiguration>)
	}

	override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
		val oldStatus = currentNewsContentStatus[url]
		// Uses getArticles here while filtering uses getVisibleItems, so a feed with articles but
		// no visible items still counts as having content.
		val newStatus = feed != null && feed.articles != null && !feed.articles!!.isEmpty()
		// Rebuilds only on a change of content status, not on every feed update.
		if (oldStatus != newStatus) {
			currentNewsContentStatus[url] = newStatus
			updateFromUserProfile()
		}
	}

	/**
	 * Orders the configurations by the tabs list and creates configurations for special tabs
	 * that are missing from them.
	 *
	 * @param configurations tabs from the user profile that are matching the configuration filter
	 * @return configurations with special tabs (bookmarks, downloads, settings) added, or null
	 * if there is no tabs list
	 */
	private fun addSpecialTabs(configurations: Array<TabConfiguration>?): Array<TabConfiguration>? {
		if (configurations == null) {
			return null
		}
		// LinkedHashMap keeps input order; if identifiers repeat, the last configuration wins.
		val configurationMap: MutableMap<String, TabConfiguration> = LinkedHashMap()
		for (conf in configurations) {
			val tag = conf.identifier
			if (tag != null) {
				configurationMap[tag] = conf
			}
		}
		var allTabs: Array<TabConfiguration>? = null
		// Output order follows the tabs list, not the profile order.
		if (tabs != null) {
			val allTabsList: MutableList<TabConfiguration> = ArrayList()
			for (tag in tabs) {
				// A tag in the tabs list with no configuration is kept only if it is a special
				// tab; otherwise it is dropped.
				var conf = configurationMap[tag]
				if (conf == null) {
					conf = TabConfiguration()
					when (tag) {
						SpecialTabsConfiguration.BOOKMARKS -> conf.identifier = SpecialTabsConfiguration.BOOKMARKS
						SpecialTabsConfiguration.DOWNLOADS -> conf.identifier = SpecialTabsConfiguration.DOWNLOADS
						SpecialTabsConfiguration.SETTINGS -> conf.identifier = SpecialTabsConfiguration.SETTINGS
						else -> conf = null
					}
				}
				if (conf != null) {
					allTabsList.add(conf)
				}
			}
			allTabs = allTabsList.toTypedArray()
		}
		return allTabs
	}

	private fun listenToChangesInNewsContent(configurations: Array<TabConfiguration>?) {
		if (configurations != null) {
			for (tab in configurations) {
				// Registers once per feed URL, as the map key records that a listener was already
				// added.
				if (tab.isNewsTab && !currentNewsContentStatus.containsKey(tab.newsFeedConfig.url)) {
					// A feed is assumed to have content until an update says otherwise, so news
					// tabs are not hidden before the first load.
					currentNewsContentStatus[tab.newsFeedConfig.url] = true // default to expect feed content
					val newsFeedProviderFactory = NewsFeedProviderFactoryHolder.factory
					if (newsFeedProviderFactory != null) {
						val newsFeedProvider = newsFeedProviderFactory.getNewsFeedProvider(tab.newsFeedConfig)
						if (newsFeedProvider != null) {
							newsFeedProvider.addListener(this)
						}
					}
				}
			}
		}
	}

	private fun updateFromUserProfile() {
		var configurations = userProfile.tabConfigurationsFilteredWithTabGroups
		// With a tabs list, only configurations whose identifier appears in it are kept.
		if (tabs != null) {
			val tabConfigs = userProfile.tabConfigurationsFilteredWithTabGroups
			configurations = tabConfigs?.filter { tabs.contains(it.identifier) }?.toTypedArray()
		}

		// Without a tabs list this returns null, so the listener then receives an empty array.
		configurations = addSpecialTabs(configurations)
		listenToChangesInNewsContent(configurations)
		val tabs: MutableList<TabConfiguration> = ArrayList()
		if (configurations != null) {
			for (tab in configurations) {
				if (tab.isNewsTab) {
					// Skip news tabs that don't have any content.
					val newsFeedProviderFactory = NewsFeedProviderFactoryHolder.factory
					// If no factory or no provider exists, the news tab is dropped.
					if (newsFeedProviderFactory != null) {
						val newsFeedProvider = newsFeedProviderFactory.getNewsFeedProvider(tab.newsFeedConfig)
						if (newsFeedProvider != null) {
							val lastSuccessfulUpdate = newsFeedProvider.lastSuccessfulUpdate
							// A news tab with no successful update yet is kept; it is hidden only
							// when the last update has zero visible items.
							if (lastSuccessfulUpdate != null) {
								val articlesCount = lastSuccessfulUpdate.visibleItems?.size ?: 0
								if (articlesCount <= 0) {
									continue
								}
							}
							tabs.add(tab)
						}
					}
				} else {
					tabs.add(tab)
				}
			}
		}
		val newConfigurations = tabs.toTypedArray()
		// Stored before notifying so the listener can read currentTabConfigurations and see the
		// same array.
		currentTabConfigurations = newConfigurations
		updateListener.onTabConfigurationUpdated(newConfigurations)
	}
}
