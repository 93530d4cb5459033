package fi.selbenix.maggio.library.n3k

/**
 * One banner ad, with all the necessary data to lay it out.
 */
data class BannerAdItem(
	val bannerAdInfo: BannerAdInfo,
	val displayItem: DisplayItem
)
