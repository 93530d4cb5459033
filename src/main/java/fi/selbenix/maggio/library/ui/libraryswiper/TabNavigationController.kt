/*
 * Chooses which tab navigator drives the library pager, preferring the sliding tab layout and
 * falling back to the menu navigator, and sets up the app logo for whichever one is used. The
 * constructor configures the logo right away. With a sliding layout, the logo goes into a separate
 * image view whose scale and margin follow the logo position, and a tap on it scrolls the current
 * page to the top. Without a sliding layout, the menu navigator gets its own logo drawable. setup
 * then builds a theme from UiConfiguration and wires the title provider, pager, page listener and
 * tap-to-top on the chosen navigator. If both navigators are null, every navigator call is
 * skipped.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import fi.keskisuomalainen.areader.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller

class TabNavigationController (
  private val context: Context,
  private val slidingTabLayout: SlidingTabLayout?,
  private val menuTabNavigator: MenuTabNavigator?,
  private val appLogoView: ImageView?,
  private val libraryPageScroller: LibraryPageScroller,
  private val appLogoPosition: AppLogoPosition,
  private val appLogoProvider: AppLogoProvider
) {
  init {
    // Running this in init stores the menu logo and its tint flag before setup calls setTheme,
    // which is where MenuTabNavigator reads that flag.
    this.configureUI()
  }

  private fun configureUI() {
    val slidingTabLayout = slidingTabLayout
    if (slidingTabLayout != null) {
      val logoDrawable = appLogoProvider.getAppLogoDrawable()
      // The logo shows only when both the drawable and the view exist; otherwise the view, if any,
      // is hidden.
      if (logoDrawable != null && appLogoView != null) {
        appLogoView.setImageDrawable(logoDrawable)
        appLogoView.visibility = View.VISIBLE
        appLogoView.setOnClickListener {
          libraryPageScroller.scrollCurrentPageToTop()
        }

        // The cast throws unless the logo view sits in a LinearLayout, so the layout must keep
        // that parent.
        val llp = appLogoView.layoutParams as LinearLayout.LayoutParams
        var scaleType: ScaleType
        // Only LEFT aligns the logo to the start; every other position centres it and uses the
        // centred margin.
        if (appLogoPosition == AppLogoPosition.LEFT) {
          scaleType = ScaleType.FIT_START
          // getDimension returns pixels as a float, and toInt drops the fraction.
          llp.leftMargin = (context.resources
            .getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left)).toInt()
        } else {
          scaleType = ScaleType.FIT_CENTER
          llp.leftMargin = (context.resources
            .getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center)).toInt()
        }

        // Reassigning the params is what makes the changed margin take effect.
        appLogoView.layoutParams = llp
        appLogoView.setScaleType(scaleType)
      }
      else appLogoView?.visibility = View.GONE
    }
    else {
      // The tint flag is true only when the menu logo compares equal to the regular logo. Without
      // a menu logo, setAppLogo is not called, and the first menu page shows no image.
      appLogoProvider.getAppLogoDrawableForMenuTabNavigator()?.let { menuLogo ->
        menuTabNavigator?.setAppLogo(
          menuLogo, menuLogo == appLogoProvider.getAppLogoDrawable()
        )
      }
    }
  }

  /**
   * The getter is evaluated on every access, and the sliding layout wins when both navigators
   * exist.
   */
  private val navigator: TabNavigator?
    get() = slidingTabLayout ?: menuTabNavigator

  fun setViewPager(viewPager: ViewPager) {
    navigator?.setViewPager(viewPager)
  }

  fun setup(
    titleProvider: TabTitleProvider, viewPager: ViewPager,
    onPageChangeListener: ViewPager.OnPageChangeListener, uiConfig: UiConfiguration,
    shouldHideBottomMenuLine: Boolean
  ) {
    val colorTabBarBackground = uiConfig.colorsConfiguration.colorTabBarBackground
    val colorTabBarIndicator = uiConfig.colorsConfiguration.colorTabBarIndicator
    val tabBarSelectedIndicatorHeight =
      uiConfig.tabBarSelectedIndicatorHeight
    val highlightColor = uiConfig.colorsConfiguration.selectionViewBackgroundColor
    val selectedItemTitleStyle = uiConfig.appUiConfiguration.tabBarSelectedItemTitleStyle
    val unselectedItemTitleStyle = uiConfig.appUiConfiguration.tabBarUnselectedItemTitleStyle
    val topPaddingDp = uiConfig.appUiConfiguration.tabBarViewTopPaddingDP
    val bottomPaddingDp: Int

    // Hiding the bottom menu line means zero bottom padding instead of the configured value.
    if (shouldHideBottomMenuLine) {
      bottomPaddingDp = 0
    } else {
      bottomPaddingDp = uiConfig.appUiConfiguration.tabBarViewBottomPaddingDP
    }

    navigator?.setTheme(
      TabNavigatorTheme(
        colorTabBarBackground, colorTabBarIndicator,
        tabBarSelectedIndicatorHeight, highlightColor,
        selectedItemTitleStyle, unselectedItemTitleStyle,
        topPaddingDp, bottomPaddingDp
      )
    )
    // MenuTabNavigator shows the title for the pager's current item here, or for page 0 if no
    // pager was set before.
    navigator?.setTabTitleProvider(titleProvider)
    navigator?.setViewPager(viewPager)
    // This must follow setViewPager: MenuTabNavigator attaches the listener to its stored pager
    // and drops it if there is none.
    navigator?.setOnPageChangeListener(onPageChangeListener)
    // Tapping the title has the same effect as tapping the sliding-layout logo.
    navigator?.setTapToScrollToTopListener {
      libraryPageScroller.scrollCurrentPageToTop()
    }
  }
}
