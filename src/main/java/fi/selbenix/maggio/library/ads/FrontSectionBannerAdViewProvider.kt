/*
 * Caches one banner view per banner id, building each from the injected provider function, and
 * drives load, preload and dispose on the cached views from a visibility flag. Turning the flag on
 * loads only the views that report a visible position. Turning it off disposes every cached view
 * and then preloads each one again. Views are never removed from the map, so the same instance is
 * reused for an id.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.util.UUID
import kotlin.properties.Delegates

class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (providerId: String, adData: String) -> AdViewContainer?,
) {

    private val bannerAdViews = mutableMapOf<UUID, BannerAdView>()

    /**
     * The observer acts only when the value really changes, so assigning the same value twice does
     * nothing.
     */
    var adsAreVisible: Boolean by Delegates.observable(false) { _, old, new ->
        if (new != old) {
            if (new) {
                loadAdsIntoVisibleBanners()
            } else {
                // Disposal runs before preloading, so each cached view is disposed and then
                // preloaded again rather than left empty.
                invalidate()
                preloadCurrentBanners()
            }
        }
    }

    private fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values.filter { it.isInAVisiblePosition() }.forEach { it.load() }
    }

    private fun preloadCurrentBanners() {
        bannerAdViews.values.forEach { it.preload() }
    }

    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        // A cached view for the id is reused. Otherwise a missing adData is passed on as an empty
        // string. A null from the provider caches nothing, so a later call for the same banner
        // tries again.
        val bannerView = bannerAdViews[bannerAd.id] ?: adViewProvider(
            bannerAd.adProvider, bannerAd.adData ?: ""
        )?.let { adView ->
            BannerAdView(context, adView).also {
                bannerAdViews[bannerAd.id] = it
            }
        } ?: return null
        // While ads are hidden, the view is handed back without being loaded.
        if (adsAreVisible) {
            bannerView.load()
        }
        return bannerView
    }

    fun invalidate() {
        // Views stay in the map after disposal, so later calls reuse these same instances.
        bannerAdViews.values.forEach { it.dispose() }
    }

    /**
     * Unlike bannerViewForBanner, this only preloads and never calls load, whatever adsAreVisible
     * is.
     */
    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach {
            val bannerView = bannerAdViews[it.id]
            if (bannerView != null) {
                bannerView.preload()
            } else {
                adViewProvider(it.adProvider, it.adData ?: "")?.let { adView ->
                    BannerAdView(context, adView).let { newView ->
                        bannerAdViews[it.id] = newView
                        newView.preload()
                    }
                }
            }
        }
    }

}
