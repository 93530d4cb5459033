/*
 * Backs a pager of library tabs in which each position maps to one TabConfiguration, and
 * createFragment builds the matching fragment kind from it. setTabConfigurations swaps in new
 * configurations, calls notifyDataSetChanged and tells the Callbacks listener whether issues were
 * cleared. getItemPosition(Any) then decides, for each live fragment, whether it keeps its slot or
 * is rebuilt. Fragments are recorded in registeredFragments by position, so getFragmentAt can
 * return them until destroyItem removes them. tabTitleProvider exposes titles, icon views and
 * left, center or right grouping for a tab bar, always read from the current configurations.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.NewsFragment
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import java.util.Arrays

/**
 * shouldCreateN3KFragments is evaluated each time a news fragment is built, not once at
 * construction. groupId and allAccessEntitlementProductTags are passed unchanged into the
 * fragments.
 */
class LibraryPageAdapter(
        private val localeContext:LocaleContext,
        fm: FragmentManager,
        private val context: Context,
        private val productAccessGroupDisplay: ProductAccessGroupDisplay?,
        private val listener: Callbacks,
        private val allAccessEntitlementProductTags: Array<String>?,
        private val shouldCreateN3KFragments: () -> Boolean,
        private val groupId: String) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {

    /**
     * Called after every setTabConfigurations call. issuesCleared is true only when the new tabs
     * differ from the previous ones and this is not the first set.
     */
    interface Callbacks {
        fun onPagesChanged(issuesCleared: Boolean)
    }

    /**
     * Grows by the previous tab count each time a changed set of tabs is installed; for example, 5
     * old tabs replaced by a different set move it from 0 to 5.
     */
    private var itemIdentifierStart: Int = 0
    private var tabConfigurations: Array<TabConfiguration>? = null
    private var specialTabConfigurations: SpecialTabsConfiguration? = null
    /**
     * Live fragments keyed by position. getItem and instantiateItem fill it, and destroyItem
     * clears each position; bare Fragment placeholders are not kept.
     */
    private val registeredFragments = SparseArray<Fragment>()
    /**
     * True until the first setTabConfigurations call, so the initial load never reports issues as
     * cleared.
     */
    private var firstTabsSet: Boolean = true

    /**
     * Chooses the fragment kind by testing, in order: the special identifiers, then
     * mainProductTags, the news flag, contentUrl, productTags and springboardConfig of the tab at
     * position. The first match wins. It returns null when nothing matches, or when no
     * configurations exist, unless the deployment is a preview.
     */
    private fun createFragment(position: Int): Fragment? {
        if (positionIsBookmarks(position)) {
            return BookmarksFragment.newInstance()
        }
        if (positionIsDownloads(position)) {
            return DownloadedIssuesFragment.newInstance(position)
        }
        if (positionIsSettings(position)) {
            return SettingsPageFragment.newInstance()
        }

        val configs = tabConfigurations
        if (configs != null) {
            val config = configs[position]
            val mainProductTags = config.mainProductTags
            if (mainProductTags != null) {
                return LatestIssuesFragment.newInstance(mainProductTags,
                                                        config.secondaryProductTags,
                                                        config.organizationTag,
                                                        config.publishDateAdditionalSecondaryProductTags,
                                                        config.publishDateTimezone,
                                                        config.newsFeedConfig,
                                                        position,
                                                        allAccessEntitlementProductTags,
                                                        groupId)
            } else if (config.isNewsTab()) {
                // Both news variants receive the first ad slot found across all tabs, not
                // necessarily this tab's own slot.
                return if (shouldCreateN3KFragments())
                        News3000Fragment.newInstance(position,
                                                     config.newsFeedConfig,
                                                     getFirstAdSlotIdentifier(),
                                                     allAccessEntitlementProductTags,
                                                     groupId)
                    else NewsFragment.newInstance(position,
                                                  config.newsFeedConfig,
                                                  getFirstAdSlotIdentifier(),
                                                  allAccessEntitlementProductTags,
                                                  groupId)
            } else {
                // contentUrl takes precedence over productTags and springboardConfig. When a
                // decorator is available its decorateUrl result is loaded; otherwise, or if that
                // result is null, the raw URL is used.
                config.contentUrl?.let { contentUrl ->
                    val url: String = UrlAnalyticsDecoratorHolder.INSTANCE.decorator()?.decorateUrl(contentUrl) ?: contentUrl
                    return WebFragment.createWebFragment(url, position, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, false)
                    }
                val productTags = config.productTags
                if (productTags != null) {
                    return ProductsFragment.newInstance(productTags, config.organizationTag, position, config.newsFeedConfig, groupId)
                }
                // The springboard's entries are resolved against all tab configurations, not just
                // this one.
                config.springboardConfig?.let { springboardConfig ->
                    val tabConfigurationWrappers = getSpringboardTabs(springboardConfig, configs)
                    return SpringboardFragment.newInstance(springboardConfig, tabConfigurationWrappers, position, config.editorialPicksConfiguration, productAccessGroupDisplay)
                }
            }
        }

        // Reached when no configuration exists or the tab fits none of the kinds above. getItem
        // then substitutes an empty Fragment for null.
        return if (LibraryDeployment.isPreview()) SettingsPageFragment.newInstance() else null
    }

    /**
     * Every call reads the current tabConfigurations, so the tab bar sees the result of the latest
     * setTabConfigurations without being rebuilt.
     */
    val tabTitleProvider: TabTitleProvider = object : TabTitleProvider {

        override fun getTabGroup(position: Int): TabGroup {
            if (positionIsBookmarks(position)) {
                // Special tabs default to pinning 2, the right group, when no special
                // configuration has been set.
                return pinningToTabGroup(specialTabConfigurations?.bookmarksPinning ?: 2)

            } else if (positionIsDownloads(position)) {
                return pinningToTabGroup(specialTabConfigurations?.downloadsPinning ?: 2)

            } else if (positionIsSettings(position)){
                return pinningToTabGroup(specialTabConfigurations?.settingsPinning ?: 2)

            } else {
                // Positions past the end, or missing configurations, fall into the center group.
                tabConfigurations?.takeIf { position < it.size }?.let {
                    val tabConfiguration = it[position]
                    return pinningToTabGroup(tabConfiguration.getPinning())
                } ?: return TabGroup.TAB_GROUP_CENTER
            }
        }

        override fun getTitleView(position: Int): View = getViewForIndex(position)

        override fun getTitle(position: Int): String = getPageTitle(position).toString()

        override fun getCount(): Int = this@LibraryPageAdapter.count
    }

    /**
     * Scans the tabs in order and returns the first non-null adSlotIdentifier. For tabs [no feed,
     * feed without slot, feed with slot "x"] it returns "x". It returns null when there are no
     * configurations or no slot.
     */
    private fun getFirstAdSlotIdentifier(): String? {
        val configs : Array<TabConfiguration> = tabConfigurations ?: return null

        for (config in configs) {
            val newsFeedConfig = config.newsFeedConfig
            if (newsFeedConfig != null && newsFeedConfig.adSlotIdentifier != null) {
                return newsFeedConfig.adSlotIdentifier
            }
        }
        return null
    }

    /**
     * For each product tag of the springboard, in the springboard's order, finds the first tab
     * whose identifier equals it and emits that tab's productTags. Tags with no matching tab are
     * skipped silently. A matching tab without productTags logs a warning and is skipped. A tag
     * listed twice yields two entries.
     */
    private fun getSpringboardTabs(config: SpringboardConfig, configs: Array<TabConfiguration>): Array<SpringboardTab> {
        val tabs = mutableListOf<SpringboardTab>()
        for (productTag in config.productTags) {
            for (tab in configs) {
                if (productTag == tab.identifier) {
                    val productTags = tab.productTags
                    if (productTags != null) {
                        tabs.add(SpringboardTab(productTag, productTags))
                        break
                    }
                    Log.warn("No product tags in tab configuration.")
                    break
                }
            }
        }

        return tabs.toTypedArray()
    }


    /**
     * Special tabs get an ImageView icon, preferring the asset pack's PNG. It falls back to a
     * built-in drawable when no pack is loaded or the pack lacks that file. Ordinary tabs get an
     * empty TextView.
     */
    private fun getViewForIndex(position: Int): View {
        val view: View
        val resources = context.resources
        val assetPack = AssetPackHolder.assetPack

        if (positionIsBookmarks(position)) {
            view = ImageView(context)
            if (assetPack != null) {
                assetPack.getDrawable("bookmark-tabbar-icon.png")?.let { drawable ->
                    view.setImageDrawable(drawable)
                    return view
                }
            }

            view.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_black_24dp, null))
            return view
        } else if (positionIsDownloads(position)) {
            view = ImageView(context)
            if (assetPack != null) {
                assetPack.getDrawable("archive-tabbar-icon.png")?.let { drawable ->
                    view.setImageDrawable(drawable)
                    return view
                }
            }

            view.setImageDrawable(resources.getDrawable(R.drawable.ic_archive_black_24dp, null))
            return view
        } else if (positionIsSettings(position)) {
            view = ImageView(context)
            if (assetPack != null) {
                assetPack.getDrawable("settings-tabbar-icon.png")?.let { drawable ->
                    view.setImageDrawable(drawable)
                    return view
                }
            }

            view.setImageDrawable(resources.getDrawable(R.drawable.ic_settings_black_24dp, null))
            return view
        } else {
            return TextView(context)
        }
    }

    /**
     * Used to relocate the special fragments, which carry no position of their own. Returns the
     * first matching index, or POSITION_NONE.
     */
    private fun indexOfFragmentById(identifier: String): Int {
        val configs : Array<TabConfiguration> = tabConfigurations ?: return POSITION_NONE

        var matchingIndex = -1
        for (i in 0..configs.size - 1) {
            if (configs[i].identifier == identifier) {
                matchingIndex = i
                break
            }
        }

        if (matchingIndex==-1)
            return POSITION_NONE
        else
            return matchingIndex
    }

    /**
     * Unknown pinning values fall back to the center group instead of failing.
     */
    private fun pinningToTabGroup(pinning: Int): TabGroup {
        when (pinning) {
            0 -> return TabGroup.TAB_GROUP_CENTER
            1 -> return TabGroup.TAB_GROUP_LEFT
            2 -> return TabGroup.TAB_GROUP_RIGHT
            else -> return TabGroup.TAB_GROUP_CENTER
        }
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        return positionIsId(position, "_bookmarks_")
    }

    private fun positionIsDownloads(position: Int): Boolean {
        return positionIsId(position, "_downloads_")
    }

    private fun positionIsSettings(position: Int): Boolean {
        return positionIsId(position, "_settings_")
    }

    /**
     * A position counts as special only when the tab configured there has the reserved identifier.
     * With no configurations, or an empty array, nothing is special. When configurations exist,
     * callers must pass a position below their count.
     */
    private fun positionIsId(position: Int, identifier: String): Boolean {
        tabConfigurations?.also {configs ->
            if (configs.isEmpty()) {
                return false
            }
            return configs[position].identifier == identifier
        }
        return false
    }

    /**
     * Only asks the pager to refresh from the current state; configurations and
     * registeredFragments are left untouched. An IllegalStateException from notifyDataSetChanged
     * is swallowed.
     */
    fun clear() {
        try {
            notifyDataSetChanged()
        } catch (ex: IllegalStateException) {
            // fail silently
        }
    }

    /**
     * Keeps registeredFragments in step with the pager, so getFragmentAt returns null for
     * destroyed positions.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        registeredFragments.remove(position)
    }

    /**
     * The superclass can hand back a fragment it restored from saved state without calling
     * getItem, so the fragment is registered here too.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment && fragment.javaClass != Fragment::class.java) {
            registeredFragments.put(position, fragment)
        }
        return fragment
    }

    override fun getCount(): Int {
        return tabConfigurations?.size ?: 0
    }

    fun getFragmentAt(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    /**
     * Never returns null. When createFragment finds no kind, an empty Fragment is returned, and
     * getItemPosition(Any) always reports that placeholder as POSITION_NONE.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = createFragment(position)
        if (fragment != null) {
            registeredFragments.put(position, fragment)
        }

        return fragment ?: Fragment()
    }

    /**
     * Looks up a tab by its identifier. It shares only its name with the getItemPosition(Any)
     * override.
     */
    fun getItemPosition(tabIdentifier: String): Int {
        val configs : Array<TabConfiguration> = tabConfigurations ?: return POSITION_NONE

        for (position in 0..configs.size - 1) {
            if (tabIdentifier == configs[position].identifier) {
                return position
            }
        }

        return POSITION_NONE
    }

    /**
     * Special tabs use fixed localized strings. Other tabs use the configured name, or an empty
     * string when the name is null, there are no configurations or the position is out of range;
     * the out-of-range case is also logged.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        if (positionIsBookmarks(position)) {
            return localeContext.getString(R.string.ui_tab_title_bookmarks)

        } else if (positionIsDownloads(position)) {
            return localeContext.getString(R.string.ui_tab_title_downloads)

        } else if (positionIsSettings(position)){
            return localeContext.getString(R.string.ui_menu_title_settings)

        } else {
            tabConfigurations?.also {configs ->
                if (position >= 0 && position < configs.size) {
                    // If tab configurations are empty, return empty string.
                    if (configs.isEmpty()) {
                        return ""
                    }
                    return configs[position].name ?: ""

                } else {
                    Log.error("Postion out of tabConfigurations bound")

                }
            }
        }

        return ""
    }

    /**
     * Uses Arrays.equals on the tab array, plus equality of the special configuration, to decide
     * whether the tabs changed. The old count is captured before replacement. Fields are replaced
     * before notifyDataSetChanged so that the pager's follow-up getCount and getItemPosition calls
     * see the new tabs. For example, the first call reports false, a later call with equal arrays
     * reports false, and a later call with a different array reports true.
     */
    fun setTabConfigurations(newTabConfigurations: Array<TabConfiguration>, newSpecialTabConfigurations: SpecialTabsConfiguration) {
        var tabsHaveChanged = true
        if (Arrays.equals(tabConfigurations, newTabConfigurations) && specialTabConfigurations == newSpecialTabConfigurations) {
            tabsHaveChanged = false
        }

        var oldCount = 0
        tabConfigurations?.also {oldTabConfigurations ->
            oldCount = oldTabConfigurations.size

        }

        if (tabsHaveChanged) {
            itemIdentifierStart += oldCount
        }

        tabConfigurations = newTabConfigurations
        specialTabConfigurations = newSpecialTabConfigurations
        notifyDataSetChanged()

        listener.onPagesChanged(tabsHaveChanged && !firstTabsSet)
        firstTabsSet = false
    }

    /**
     * The pager calls this for each live fragment after notifyDataSetChanged. Returning
     * POSITION_NONE makes it destroy the fragment and request a new one through getItem, while
     * returning a position keeps the fragment.
     */
    override fun getItemPosition(fragment: Any): Int {
        // Most fragments take their position as an argument but the bookmarks, downloads and
        // settings fragments do not. We must look up their position when asked.
        if (fragment is BookmarksFragment) {
            return indexOfFragmentById("_bookmarks_")
        } else if (fragment is DownloadedIssuesFragment) {
            return indexOfFragmentById("_downloads_")
        } else if (fragment is SettingsPageFragment) {
            return indexOfFragmentById("_settings_")
        }

        val configs = tabConfigurations
        if (configs != null) {
            if (configs.isEmpty()) {
                Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
                return POSITION_NONE
            }

            // A fragment keeps its slot only if the tab now at its original position still matches
            // it. For example, a fragment built for position 3 is dropped when tabs shrink to 3
            // entries, and a fragment whose tab moved elsewhere is rebuilt rather than moved.
            if (fragment is TabConfigEquality) {
                val equality: TabConfigEquality = fragment
                val position = equality.position
                if (position >= configs.size) {
                    // config update dropped the tab that the fragment was originally related to.
                    Log.warn("Fragment does not have an associated tab configuration")
                    return POSITION_NONE
                } else {
                    return if (equality.matches(configs[position])) {
                        position
                    } else {
                        POSITION_NONE
                    }
                }
            } else if (fragment.javaClass == Fragment::class.java) {
                // Empty placeholders from getItem are always replaced, so a real fragment is
                // attempted again on each refresh.
                return POSITION_NONE
            } else {
                // Every fragment this adapter creates, other than the three special ones and the
                // empty placeholder, is expected to implement TabConfigEquality.
                throw IllegalStateException("Fragment type not supported")
            }
        } else {
            return POSITION_NONE
        }
    }
}
