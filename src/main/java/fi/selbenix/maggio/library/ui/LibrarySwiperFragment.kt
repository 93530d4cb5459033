/*
 * Hosts a set of library tabs in a swipeable pager. The `create` factory stores the tab ids and an
 * optional group name in the arguments, and `onCreate` loads the user profile and those ids.
 * `onCreateView` then chooses a compact menu layout or a tabbed layout from the app config, and
 * `onViewCreated` sets up the app bar and builds a `LibrarySwiperViewController` from the inflated
 * views. After that, pause, resume and visibility calls go to the controller. A visibility call
 * that comes before the controller exists is held in a flag and replayed once the controller is
 * built.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.CurrentTabListHolderKt
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.AppBarScrollingBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller

class LibrarySwiperFragment : Fragment(), TabVisibility {
    companion object {
        const val TAB_IDS_KEY = "TAB_IDS_KEY"
        const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * The tab ids go under `TAB_IDS_KEY` and the nullable `menuTab` under
         * `TAB_GROUP_NAME_KEY`. The group name is only read back when the controller is built,
         * where `groupIdOrDefault` resolves it.
         */
        fun create(tabs: ArrayList<String>, menuTab: String?): LibrarySwiperFragment {
            val fragment = LibrarySwiperFragment()
            val args = Bundle()
            args.putStringArrayList(TAB_IDS_KEY, tabs)
            args.putString(TAB_GROUP_NAME_KEY, menuTab)
            fragment.arguments = args
            return fragment
        }
    }

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    private var userProfile: UserProfile? = null

    private var tabs: ArrayList<String>? = null
    private var appLogoProvider = AppLogoProvider()
    private var pendingOnTabDidBecomeVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = UserProfile.newInstance(context)
        arguments?.apply {
            tabs = getStringArrayList(TAB_IDS_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val useCompactNavigation = resources.getBoolean(R.bool.m_use_compact_tab_navigator)

        // A missing config or navigation mode counts as `AUTO`. Any mode other than `MENU` or
        // `TABBED` uses the menu layout only when the logo provider has a menu-navigator drawable
        // and `m_use_compact_tab_navigator` is true. For example, a logo with the resource false
        // gives the tabbed layout, and no logo gives the tabbed layout whatever the resource says.
        val useMenuNavigation = when (userProfile?.appConfig?.navigationMode ?: NavigationMode.AUTO) {
            NavigationMode.MENU -> true
            NavigationMode.TABBED -> false
            else -> appLogoProvider.appLogoDrawableForMenuTabNavigator?.run {
                useCompactNavigation
            } ?: false
        }

        val layout = if (useMenuNavigation) {
            R.layout.m_library_swiper_compact
        } else {
            R.layout.m_library_swiper
        }

        return inflater.inflate(layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        librarySwiperViewController?.onResume()
    }

    /**
     * The controller is null before `onViewCreated`, and stays null when there is no app config.
     * In that case the call is remembered in `pendingOnTabDidBecomeVisible` instead of being lost.
     */
    override fun onTabDidBecomeVisible() {
        librarySwiperViewController?.let { viewController ->
            viewController.onSwiperDidAppear()
        } ?: run {
            pendingOnTabDidBecomeVisible = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val hideHeaderOnScroll = userProfile?.appConfig?.hideHeaderOnScroll ?: false

        val appbarLayout = requireView().findViewById<AppBarLayout>(R.id.appbar)
        val params = appbarLayout.layoutParams as CoordinatorLayout.LayoutParams
        // The scrolling behavior is set even when there is no app config, so the header reacts to
        // scrolling whether or not a controller exists.
        params.behavior = AppBarScrollingBehavior(requireContext(), null, hideHeaderOnScroll)

        // The controller is built only when the profile has an app config. Without one, the
        // lifecycle forwarding in `onPause`, `onResume` and `onTabDidBecomeVisible` does nothing.
        userProfile?.appConfig?.run {
            val viewPager = requireView().findViewById<CustomViewPager>(R.id.m_viewpager)
            librarySwiperViewController = createViewPagerViewController(this, viewPager)

            // The pending call is replayed only after the assignment above, so it reaches the
            // newly built controller.
            if (pendingOnTabDidBecomeVisible) {
                onTabDidBecomeVisible()
                pendingOnTabDidBecomeVisible = false
            }
        }
    }

    /**
     * Returns null if the fragment manager, context, tab ids or user profile is missing. Missing
     * special-tab settings fall back to `SpecialTabsConfiguration(0, 0, 0)`, and a missing logo
     * position falls back to `LEFT`.
     */
    private fun createViewPagerViewController(appConfig: AppConfig, viewPager: ViewPager): LibrarySwiperViewController? {
        val fragmentManager = fragmentManager ?: return null
        val context = context ?: return null
        val tabs = tabs ?: return null
        val userProfile = userProfile ?: return null
        val specialTabs = userProfile.appConfig?.specialTabsConfiguration ?: SpecialTabsConfiguration(0, 0, 0)
        val allAccessProductTagIdentifier = appConfig.allAccessEntitlementProductTags
        val productAccessGroupDisplay = appConfig.productAccessGroupDisplay
        val slidingTabLayout = requireView().findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val menuTabNavigator = requireView().findViewById<MenuTabNavigator>(R.id.m_tabs_menu_drawer)
        val appLogoView = requireView().findViewById<ImageView>(R.id.m_app_logo)
        val appLogoPosition = userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT

        // The controller calls this factory with its own adapter. Each call builds a
        // `TabNavigationController` over the views looked up above, with a new
        // `LibraryPageScroller` on the shared view pager.
        fun navigationControllerFactory(adapter: LibraryPageAdapter): TabNavigationController {
            LibraryPageScroller(viewPager, adapter)
            return TabNavigationController(
                context,
                slidingTabLayout,
                menuTabNavigator,
                appLogoView,
                LibraryPageScroller(viewPager, adapter),
                appLogoPosition,
                appLogoProvider
            )
        }

        // The app bar is looked up again here for the controller. The group id comes from the
        // fragment arguments at the moment the controller is built.
        return LibrarySwiperViewController(
            viewPager,
            requireView().findViewById(R.id.appbar),
            localeContext,
            tabs,
            CurrentTabListHolderKt.groupIdOrDefault(arguments?.getString(TAB_GROUP_NAME_KEY)),
            userProfile,
            fragmentManager,
            context,
            allAccessProductTagIdentifier,
            productAccessGroupDisplay,
            specialTabs,
            ::navigationControllerFactory
        )
    }
}
