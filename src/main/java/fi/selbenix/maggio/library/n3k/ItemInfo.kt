/*
 * A closed set of item kinds: article, title or banner ad, each wrapping its info.
 */
package fi.selbenix.maggio.library.n3k

sealed class ItemInfo {
	data class Article(val info: ArticleInfo): ItemInfo()
	data class Title(val info: TitleInfo): ItemInfo()
	data class BannerAd(val info: BannerAdInfo): ItemInfo()
}
