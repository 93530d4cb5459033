package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils

/**
 * Shows one springboard grid in which each tab contributes at most one issue, optionally split
 * into an accessible and an inaccessible section, with an editorial picks footer when a picks URL
 * is configured. Issue and pick clicks go to the hosting activity, which must implement
 * SpringboardCallbacks.
 */
class SpringboardFragment : Fragment(), TabConfigEquality,
    IssueLoader.IssueLoaderListener, ScrollableFragment {
    lateinit var springboardConfig: SpringboardConfig
    /**
     * Order matters here: matches compares these tabs' identifiers, in this order, with the
     * configured product tags, and onIssueClick searches them for the tab that owns a clicked
     * issue's tag.
     */
    lateinit var springboardTabs: Array<SpringboardTab>
    private var _position: Int = 0
    private var editorialPicksConfiguration: EditorialPicksConfiguration? = null
    private var productAccessGroupDisplay: ProductAccessGroupDisplay? = null
    private var editorialPicksProvider: EditorialPicksProvider? = null

    var editorialPicksGroupView: EditorialPicksGroupView? = null

    /**
     * Built from the union of every tab's product tags, with this fragment as its listener, so
     * results arrive in onIssuesLoaded.
     */
    internal lateinit var issuesLoader: MultiProductLoader
    /**
     * Holds only the per-tab picks from the last load, not every entry the loader returned.
     */
    var issues: List<CatalogEntry>? = null
    lateinit var adapter: SpringboardAdapter
    lateinit var gridView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager

    private val issueAccessProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers use safe calls and do nothing
     * while the fragment is detached.
     */
    private var springboardCallbacks: SpringboardCallbacks? = null

    companion object {
        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            products: Array<SpringboardTab>,
            position: Int,
            editorialPicksConfiguration: EditorialPicksConfiguration?,
            productAccessGroupDisplay: ProductAccessGroupDisplay?,
        ): SpringboardFragment {
            // Config and tabs are stored as Serializable, with the tabs array wrapped in
            // SpringboardTabsInfo. The picks configuration and access group display are stored as
            // Parcelables. onCreate reads back the same keys, so the key strings must stay in
            // step.
            val bundle = Bundle()
            bundle.putSerializable("config", config)
            bundle.putSerializable("products", SpringboardTabsInfo(products))
            bundle.putInt("position", position)
            bundle.putParcelable("editorial_picks", editorialPicksConfiguration)
            bundle.putParcelable("product_access_group_display", productAccessGroupDisplay)

            return SpringboardFragment().apply {
                arguments = bundle
            }
        }
    }

    override val position: Int
        get() {
            return _position
        }

    /**
     * True only when the configured product tags list equals this fragment's tab identifiers
     * element by element, in the same order. With tabs "a" and "b", ["a","b"] matches but
     * ["b","a"] does not. A missing springboard config or tags list gives false.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val tabIdentifiers = springboardTabs.map { it.identifier }
        val productTags = tabConfiguration.springboardConfig?.productTags
        return if (productTags != null) {
            productTags == tabIdentifiers
        } else false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = this.activity
        // Throws IllegalStateException at attach time if the host activity lacks
        // SpringboardCallbacks.
        check(activity is SpringboardCallbacks) { "$this.activity does not implement ${SpringboardCallbacks::class}" }
        springboardCallbacks = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Arguments are required, so a fragment not built through newInstance fails here. The
        // adapter, loader and picks provider set below must exist before onCreateView uses them.
        val arguments = this.arguments!!
        springboardConfig = arguments.getSerializable("config") as SpringboardConfig
        springboardTabs = (arguments.getSerializable("products") as SpringboardTabsInfo).productTags
        _position = arguments.getInt("position")
        editorialPicksConfiguration = arguments.getParcelable("editorial_picks")
        productAccessGroupDisplay = arguments.getParcelable("product_access_group_display")

        // The picks provider, and with it the footer, exists only when the configuration carries a
        // URL.
        editorialPicksConfiguration?.url?.let { editorialPicksUrl ->
            val appdataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
            editorialPicksProvider = EditorialPicksProvider(editorialPicksUrl, appdataNetworking)
        }

        val context = this.context!!
        // When the device size has no fixed column setting, the column count passed here is null.
        adapter = SpringboardAdapter(
            context,
            springboardConfig.getIssueTitle(),
            fixedColumnCountForCurrentOrientation(),
            this::onIssueClick
        )

        issuesLoader = MultiProductLoader(allProductTagsFromSpringboardTabs(springboardTabs))
        issuesLoader.setListener(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.m_fragment_springboard_tabs, container, false)

        // Editorial picks footer
        if (editorialPicksProvider != null) {
            // Created only when a provider exists. Otherwise editorialPicksGroupView stays null
            // and the adapter receives a null footer.
            editorialPicksGroupView =
                    inflater.inflate(R.layout.m_editorial_picks_group, container, false)
                    as EditorialPicksGroupView
            // Load last pick group temporarily if we have it
            editorialPicksProvider?.lastEditorialPicksGroup?.let { lastEditorialPicksGroup ->
                editorialPicksGroupView?.setEditorialPickGroup(lastEditorialPicksGroup)
            }
            editorialPicksGroupView?.clickItemListener = this::onEditorialClick
        }
        adapter.setFooter(editorialPicksGroupView)

        val context = this.context!!
        gridView = rootView.findViewById(R.id.m_springboard_grid)
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = adapter

        // A fixed column count for the current device size gives a plain GridLayoutManager.
        // Otherwise a DynamicColumnsGridLayoutManager is used, and onIssuesLoaded sets its maximum
        // column width.
        layoutManager = fixedColumnCountForCurrentOrientation()?.let { columnCount ->
            GridLayoutManager(context, columnCount)
        } ?: DynamicColumnsGridLayoutManager(context)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Item view types 0 and 2 span the whole row; every other type takes one span.
                // With 3 columns, a type 2 item spans 3 and a type 1 item spans 1.
                return if (adapter.getItemViewType(position).let { it == 0 || it == 2 }) {
                    layoutManager.spanCount
                } else {
                    1
                }
            }
        }
        gridView.layoutManager = layoutManager

        // Starts a load as soon as the view exists. onResume refreshes again, so the first showing
        // triggers two refreshes.
        issuesLoader.refresh()
        updateEditorialPicksGroup()

        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        // After this, onEditorialClick and onIssueClick become no-ops.
        springboardCallbacks = null
    }

    override fun onIssuesLoaded(
        loader: IssueLoader,
        issues: List<CatalogEntry>
    ) {
        // Results that arrive while there is no context are dropped.
        val context = this.context ?: return
        val layoutManager = this.layoutManager

        if (layoutManager is DynamicColumnsGridLayoutManager) {
            layoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(context, issues))
        }

        // Goes through the tabs in order and keeps the first loaded entry whose product tag
        // belongs to each tab; tabs without a match are skipped. Take tab A with tags {a1,a2}, tab
        // B with {b}, and loaded entries tagged a2, a1, b: the kept entries are the one tagged a2,
        // then the one tagged b.
        val tabIssues = mutableListOf<CatalogEntry>()
        springboardTabs.forEach { tab ->
            issues.firstOrNull { issue -> tab.productTags.contains(issue.productTag) }?.let { tabIssues.add(it) }
        }

        val issueSections = groupedIssues(tabIssues)
        adapter.setIssuesSections(
            issueSections.firstGroup,
            issueSections.secondGroup
        )
        this.issues = tabIssues
    }

    /**
     * Flattens the tabs' tag arrays in tab order, so a tag shared by two tabs appears twice.
     */
    private fun allProductTagsFromSpringboardTabs(springboardTabs: Array<SpringboardTab>): Array<String> {
        return springboardTabs.flatMap { it.productTags.asList() }.toTypedArray()
    }

    /**
     * Maps the device_size string resource to the configured column count. Any other value returns
     * null, which selects dynamic columns.
     */
    private fun fixedColumnCountForCurrentOrientation(): Int? {
        return when (resources.getString(R.string.device_size)) {
            "compact" -> springboardConfig.columnsCompactPortrait
            "large_portrait" -> springboardConfig.columnsLargePortrait
            "large_landscape" -> springboardConfig.columnsLargeLandscape
            else -> null
        }
    }

    /**
     * Splits the issues into accessible and inaccessible groups when grouping by access
     */
    private fun groupedIssues(issues: List<CatalogEntry>): GroupedIssues {
        // With access grouping, paidIssues collects entries that the entitlements provider reports
        // as HAS_ACCESS, and freeIssues gets every other result. Without access grouping, every
        // entry goes into paidIssues.
        val paidIssues: MutableList<CatalogEntry> = mutableListOf()
        val freeIssues: MutableList<CatalogEntry> = mutableListOf()
        val usesAccess = springboardConfig.getGrouping() == SpringboardConfig.Grouping.ACCESS

        if (usesAccess) {
            for (issue in issues) {
                if (issueAccessProvider.accessToIssue(issue) == IssueAccess.HAS_ACCESS) {
                    paidIssues.add(issue)
                } else {
                    freeIssues.add(issue)
                }
            }
        } else {
            paidIssues.addAll(issues)
        }

        // An empty list gives a null group. Group names come from productAccessGroupDisplay only
        // under access grouping; otherwise the group name is an empty string.
        val accessibleGroup = if (paidIssues.isNotEmpty()) CatalogEntryGroup(
            if (usesAccess) productAccessGroupDisplay?.accessibleGroupName ?: "" else "",
            paidIssues
        ) else null
        val inaccessibleGroup = if (freeIssues.isNotEmpty()) CatalogEntryGroup(
            if (usesAccess) productAccessGroupDisplay?.inaccessibleGroupName ?: "" else "",
            freeIssues
        )
            else null
        return GroupedIssues(accessibleGroup, inaccessibleGroup)
    }

    private fun onEditorialClick(editorialPick: EditorialPick) {
        springboardCallbacks?.onSpringboardEditorialPickSelected(editorialPick)
    }

    private fun onIssueClick(catalogEntry: CatalogEntry) {
        val issueTag = catalogEntry.productTag
        // first throws NoSuchElementException when no tab holds the tag. Shown entries come from
        // the per-tab matching in onIssuesLoaded, so each shown entry's tag belongs to some tab.
        // The callback receives the tab identifier, not the entry.
        val issueProduct = springboardTabs.first { product ->
            product.productTags.contains(issueTag)
        }
        springboardCallbacks?.onSpringboardIssueSelected(issueProduct.identifier)
    }

    override fun onPause() {
        super.onPause()
        // Pauses loading while the fragment is paused; onResume resumes the loader before
        // refreshing it.
        issuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        issuesLoader.resume()
        issuesLoader.refresh()
        updateEditorialPicksGroup()
    }

    private fun updateEditorialPicksGroup() {
        // Until this load returns, the footer shows the provider's cached last group, if one
        // exists. A null or empty result removes the footer; a group with items is set on the view
        // and the view is reattached.
        editorialPicksProvider?.load { editorialPicksGroup ->
            if (editorialPicksGroup != null && editorialPicksGroup.items.isNotEmpty()) {
                editorialPicksGroupView?.setEditorialPickGroup(editorialPicksGroup)
                adapter.setFooter(editorialPicksGroupView)
            }
            else {
                adapter.setFooter(null)
            }
        }
    }

    override fun resetScroll() {
        // Requires onCreateView to have run, because gridView is lateinit.
        UIUtils.scrollRecyclerViewToTop(gridView)
    }
}
