package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * This controller is responsible for:
 *  1. Caching the data used to generate a news feed
 *  2. Processing the data with StylingDriver to generate positioned article
 *  3. Taking the positioned article and processing them to generate the final stack items
 *  4. To trigger the RecyclerView refresh and UI update when the computation of items is done
 *
 */
class FeedStylingController(val driverFactory: DriverFactory) {
    private var source: Source? = null
    private var loading = false
    private var nextLoad: (() -> Unit)? = null

    private val log = StylingLog()

    /**
     * Positioned article grouped in float boxes
     */
    private var positionedItemsCache: List<List<ListPositionedItem>>? = null
    private val positionedArticlesSubject: BehaviorSubject<List<List<ListPositionedItem>>> = BehaviorSubject.create()
    val positionedArticles: Observable<List<List<ListPositionedItem>>> get() = positionedArticlesSubject

    fun changeItemHeight(index: NewsListIndex, newHeight: Double) {
        ExecutorPool.cpuPoolExecutor.execute { synchronized(this) {
            val cache = positionedItemsCache
            if (cache == null) {
                return@execute
            }
            var sectionIndex = 0
            var dy = 0.0
            for (section in cache) {
                for (item in section) {
                    // Sections are matched by position, so index.row is the section (float box)
                    // index; items in later sections are shifted down by the height change.
                    if (sectionIndex == index.row) {
                        if (section.size > 1) {
                            Log.error("This method should only used to increate the height of single item in a row")
                        }
                        // dy is taken from the last matching item, so with several items in the
                        // target row only the last one's delta shifts later rows. Example: height
                        // 200 grown to 260 moves every later item down by 60.
                        dy = newHeight - item.positionedItem.frame.height
                        item.positionedItem.frame.height = newHeight
                    } else if (sectionIndex > index.row) {
                        item.positionedItem.frame.y += dy
                    }
                }

                sectionIndex += 1
            }

            // The cached lists are changed in place and then re-emitted, so subscribers receive
            // the same list instances they already hold.
            positionedArticlesSubject.onNext(cache)
        } }
    }

    private fun invalidate() {
        imagesSubject.onNext(listOf())
        positionedArticlesSubject.onNext(listOf())
    }

    /**
     * Triggering RecyclerView redrawing
     */
    private val skipLayoutSubject = PublishSubject.create<Unit>()
    val skipLayoutObservable: Observable<Unit> get() = skipLayoutSubject

    /**
     * This routine should be called each time there is a new items set or when any style changes are effective
     */
    fun load(items: Array<NewsItem>,
             spec: LayoutSpecification,
             assetAccess: AssetAccess,
             textScale: Double,
             viewInfo: ViewInfo,
             logContext: Map<String, Any>? = null) {

        // A load that arrives while another is running waits; the running one starts the newest
        // waiting load when it ends, so the last load always gets laid out.
        synchronized(this) {
            if (loading) {
                nextLoad = { load(items, spec, assetAccess, textScale, viewInfo, logContext) }
                return
            }
            loading = true
        }
        Log.debug("Start feed layout")
        ExecutorPool.cpuPoolExecutor.execute {
            try {
                loadEventSubject.onNext(LoadEvent.START)

                log.clearContext()
                logContext?.also { log.addContext(it) }

                // A null driver still reaches the finally block, so END is emitted and the flag is
                // cleared even when nothing is laid out.
                val driver = driverFactory.makeDriver(assetAccess, spec, log, textScale, viewInfo)
                if (driver == null) {
                    log.warn("Couldn't create a driver for view", null, mapOf("viewInfo" to viewInfo))
                    return@execute
                }
                val source = Source(items, viewInfo)
                // Source equality uses shallowCompare per item plus viewInfo, so an identical item
                // list and view skips driver.process and only signals a redraw.
                if (source != this.source) {
                    this.source = source
                    val positionedItems = driver.process(items, spec)

                    // Only groups whose first element is an article are kept; inside those groups
                    // non-article elements are dropped.
                    val positionedArticleGroups =
                        positionedItems.map { items ->
                                if (items.firstOrNull() is ListPositionedItem.Article) {
                                    items.mapNotNull { (it as? ListPositionedItem.Article)?.positionedArticle }
                                } else null
                            }.filterNotNull()

                    // Images are emitted before positions so that layout subscribers can find the
                    // images for the new positions already set.
                    imagesSubject.onNext(FeedStylingControllerKt.findImages(positionedArticleGroups.flatten()))
                    synchronized(this) {
                        positionedItemsCache = positionedItems
                        positionedArticlesSubject.onNext(positionedItems)
                    }
                } else {
                    skipLayoutSubject.onNext(Unit)
                }
            } finally {
                val next = synchronized(this) { loading = false; nextLoad.also { nextLoad = null } }
                loadEventSubject.onNext(LoadEvent.END)
                next?.invoke()
            }
        }
    }

    /**
     * Images related to all positioned articles
     */
    private val imagesSubject: BehaviorSubject<List<DisplayItem.Image>> = BehaviorSubject.create()
    val imagesObservable: Observable<List<DisplayItem.Image>> get() = imagesSubject

    /**
     * Clears the current layout when the view info differs from the one last loaded
     */
    fun setNewViewInfo(viewInfo: ViewInfo) {
        // A null source (nothing loaded yet) counts as different, so the first call always clears
        // the subjects.
        if (source?.viewInfo != viewInfo) {
            // Only the emitted streams are cleared; source is kept, so loading the same items for
            // the old view would still be skipped.
            invalidate()
        }
    }

    /**
     * Load begins/end Observable to conveniently handle UI blocking state when needed
     */
    enum class LoadEvent { START, END }
    private val loadEventSubject = PublishSubject.create<LoadEvent>()
    val loadEventObservable: Observable<LoadEvent> get() = loadEventSubject


    /**
     * Data source == anything that could affect the layout of the feed
     */
    data class Source(val items: Array<NewsItem>, val viewInfo: ViewInfo) {
        /**
         * Arrays use identity in the generated data class methods, so these overrides compare
         * contents; hashCode covers full contents while equals uses shallowCompare.
         */
        override fun hashCode(): Int {
            var result = items.contentHashCode()
            result = 31 * result + viewInfo.hashCode()
            return result
        }

        override fun toString() = "Source(items=${items.contentToString()}, viewInfo=$viewInfo)"

        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (javaClass != other?.javaClass)
                return false

            other as Source

            // Order matters: the same items in another order count as a different source and
            // trigger a new layout.
            if (items.size != other.items.size)
                return false
            for (i in items.indices) {
                if (!items[i].shallowCompare(other.items[i]))
                    return false
            }
            if (viewInfo != other.viewInfo)
                return false

            return true
        }
    }
}
