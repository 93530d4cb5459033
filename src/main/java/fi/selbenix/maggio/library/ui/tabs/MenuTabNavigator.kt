/*
 * A drawer layout that acts as a TabNavigator. A toolbar shows the app logo on page 0 and the
 * current tab title on other pages, and a menu button opens a list of all titles through
 * TabListManager. Child views are looked up by id in onFinishInflate, so the class has to be
 * inflated from a layout containing them before any other method is used. The stored ViewPager
 * links the parts: page selection refreshes the title, the menu button opens at the current item,
 * and picking a list entry moves the pager. setAppLogo should come before setTheme and before the
 * first title is shown, because both read what it stores.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import fi.keskisuomalainen.areader.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyle: Int = 0
) : DrawerLayout(context, attrs, defStyle), TabNavigator {
  private lateinit var tabsListView: RecyclerView
  private lateinit var tabTitleImageView: ImageView
  private lateinit var tabTitleView: TextView
  /**
   * This is read only in setTheme to choose between tinting the logo and clearing its tint.
   */
  private var colorizeAppLogo: Boolean = false
  private lateinit var menuButton: ImageButton
  private lateinit var tabListManager: TabListManager
  /**
   * Stays null until setViewPager; until then, page jumps and listener registration do nothing.
   */
  private var viewPager: ViewPager? = null
  private var topScrollListener: TapToScrollToTopListener? = null
  private var tabTitleProvider: TabTitleProvider? = null
  private lateinit var toolbar: View
  /**
   * Shown only on page 0; if it is null, the image view is left empty.
   */
  private var appLogo: Drawable? =null

  override fun onFinishInflate() {
    super.onFinishInflate()
    toolbar = findViewById(R.id.m_tabs_menu_toolbar)
    menuButton = findViewById<View?>(R.id.m_tabs_toc_button) as ImageButton
    tabsListView = findViewById(R.id.m_tabs_toc_list_view)
    tabTitleView = findViewById(R.id.m_tab_title_view)
    tabTitleImageView = findViewById(R.id.m_tab_title_image_view)
    // Both title forms forward taps; before a listener is set, taps are ignored.
    tabTitleView.setOnClickListener(OnClickListener { topScrollListener?.onTapToScrollToTop() })
    tabTitleImageView.setOnClickListener(OnClickListener { topScrollListener?.onTapToScrollToTop() })

    val llm = LinearLayoutManager(getContext())
    llm.setOrientation(RecyclerView.VERTICAL)
    tabsListView.setLayoutManager(llm)
  }

  /**
   * Only stores the values; the views pick them up later in showTitle and setTheme.
   */
  fun setAppLogo(logo: Drawable, shouldColorize: Boolean) {
    this.colorizeAppLogo = shouldColorize
    this.appLogo = logo
  }

  /**
   * The listener is not kept, so a call before setViewPager loses it.
   */
  override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
    // Call the listener just like ViewPager
    viewPager?.addOnPageChangeListener(onPageChangeListener)
  }

  override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
    this.tabTitleProvider = tabTitleProvider
    val layoutInflater = LayoutInflater.from(this.getContext())
    // A new manager is built on each call. Its callback reads viewPager at click time, so a pager
    // set later is still used, with a smooth scroll.
    this.tabListManager = TabListManager(
      tabsListView,
      this,
      tabTitleProvider,
      layoutInflater,
      { position ->
        viewPager?.setCurrentItem(
          position,
          true
        )
      })
    menuButton.setOnClickListener(OnClickListener {
      // Without a pager, the drawer opens at position 0.
      tabListManager.openDrawer(
        viewPager?.getCurrentItem() ?: 0
      )
    })

    // Refreshes the toolbar immediately instead of waiting for the next page selection.
    showTitle(if (viewPager != null) viewPager!!.getCurrentItem() else 0)
  }

  override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
    this.topScrollListener = listener
  }

  override fun setTheme(theme: TabNavigatorTheme) {
    toolbar.setBackgroundColor(theme.backgroundColor)
    // The menu icon is tinted with the indicator colour, not with the title colour.
    menuButton.setColorFilter(theme.selectedIndicatorColor)
    tabTitleView.setTextColor(theme.selectedItemTitleStyle.color)
    tabTitleView.setTypeface(theme.selectedItemTitleStyle.typeface)
    tabTitleView.setTextSize(
      TypedValue.COMPLEX_UNIT_SP,
      theme.selectedItemTitleStyle.textSizeSP
    )

    // The tint follows the selected title colour; otherwise any earlier tint is removed.
    if (this.colorizeAppLogo) tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color)
    else tabTitleImageView.clearColorFilter()
  }

  override fun setViewPager(viewPager: ViewPager) {
    // Passing the same pager again registers no second title listener.
    if (viewPager != this.viewPager) {
      viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
          // The title changes only when a page is selected, not while the pages are scrolling.
          this@MenuTabNavigator.showTitle(position)
        }

        override fun onPageScrollStateChanged(state: Int) {}
      })
      this.viewPager = viewPager
    }
  }

  private fun showTitle(position: Int) {
    // Page 0 always shows the logo, even before a title provider is set.
    if (position == 0) {
      // Show logo on the first page
      tabTitleImageView.setVisibility(VISIBLE)
      tabTitleView.setVisibility(GONE)
      tabTitleImageView.setImageDrawable(appLogo)
    } else {
      // Without a provider, the toolbar keeps its previous state for pages other than 0.
      if (tabTitleProvider == null) return
      tabTitleImageView.setVisibility(GONE)
      tabTitleView.setVisibility(VISIBLE)
      tabTitleView.setText(tabTitleProvider!!.getTitle(position))
    }
  }
}
