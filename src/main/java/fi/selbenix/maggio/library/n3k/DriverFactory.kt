/*
 * Builds a Driver for one view from a layout specification, asset access and display density. It
 * first makes a ScreenLayouter. If none can be made, it logs a warning with the view info and
 * returns no Driver. Otherwise the column, placement and size calculators inside the Driver all
 * share that ScreenLayouter, one ValueScaler and the same log.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

public data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val typefaceMetrics: TypefaceMetrics
) {
    /**
     * Returns null only when ScreenLayouter.make yields null, because the let block always builds
     * a non-null Driver.
     */
    public fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        density: Double,
        viewInfo: ViewInfo
    ): Driver? =
        ScreenLayouter.make(
            assetAccess,
            layoutSpec,
            log,
            viewInfo,
            density,
            typefaceMetrics
        )?.let { screenLayouter ->
            val scaler = ValueScaler(viewInfo.scale, density)
            // The context starts with no fonts and an empty namespace. PlacementCalculator is
            // given the bound withOverlayNamespace reference, not this context itself.
            val context = DefaultContext(assetAccess, Fonts(emptyList()), scaler, EmptyNamespace, typefaceMetrics)
            val columnPositionCalculator = ColumnPositionCalculator(screenLayouter)

            Driver(
                columnCalc = columnPositionCalculator,
                placementCalculator = PlacementCalculator(
                    assetAccess = assetAccess,
                    layoutSpec = layoutSpec,
                    log = log,
                    makeContext = context::withOverlayNamespace,
                    rounder = screenLayouter.makeRounder(),
                    scaler = scaler,
                    screenLayouter = screenLayouter,
                    typefaceMetrics = typefaceMetrics
                ),
                log = log,
                screenLayouter = screenLayouter,
                sizeCalculator = SizeCalculator.make(
                    articleDateFormatter = articleDateFormatter,
                    assetAccess = assetAccess,
                    clock = clock,
                    layoutSpec = layoutSpec,
                    log = log,
                    scaler = scaler,
                    screenLayouter = screenLayouter,
                    typefaceMetrics = typefaceMetrics,
                    viewInfo = viewInfo
                )
            )
        } ?: run {
            log.warn("Couldn't find a screen layout for view", map = mapOf("viewInfo" to viewInfo))
            null
        }
}
