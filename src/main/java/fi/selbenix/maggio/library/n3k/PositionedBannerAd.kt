/*
 * Couples a banner ad item with its layout position.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedBannerAd(
    val bannerAdItem: BannerAdItem,
    val positionedItem: PositionedItem
)
