/*
 * Lets template expressions read a news article's fields by name. Fixed keys map to article
 * properties, and any other key falls back to the article's raw value map. Nested values come back
 * as further namespaces: "children" as wrapped articles, "raw" as a map namespace and
 * "metered_paywall" as an access wrapper.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

class EvaluationNamespaceArticleWrapper(
    val article: NewsArticle,
) : EvaluationNamespace {
    /**
     * Built at most once, on the first "raw" lookup. It stays null when the article has no raw
     * values.
     */
    private val rawValuesNamespace by lazy {
        article.rawValues?.let { MapNamespace(it) }
    }

    override fun get(name: String): Any? {
        return when (name) {
            "title" -> article.title
            "date" -> article.date
            "byline" -> article.byline
            "kicker" -> article.kicker
            "summary" -> article.headlineSummary
            "lead" -> article.headlineSummary
            "image_url" -> {
                // With both a crop and a list URL, the URL is recentered on the crop's center
                // unless raw list URLs are requested. Otherwise the plain list URL is returned,
                // which may be null.
                article.thumbnailCrop?.let { crop ->
                    article.listImageUrl?.let { url ->
                        if (article.useRawListImageUrl != true) {
                            ScaledImageUrlProvider.centeredImageUrl(url, crop.centerX, crop.centerY)
                        } else {
                            url
                        }
                    }
                } ?: article.listImageUrl
            }

            "image_width" -> article.imageWidth
            "image_height" -> article.imageHeight
            "image_crop" -> when (article.imageCrop) {
                // Every other crop value, including null, maps to "none".
                NewsImageCrop.CIRCLE -> "circle"
                else -> "none"
            }

            "list_layout_style" -> article.listLayoutStyle
            "list_group_title" -> article.listGroupTitle
            "status_label" -> article.statusLabel
            "status_label_color" -> article.statusLabelColor()
            "raw" -> rawValuesNamespace
            "children" -> {
                // Each lookup wraps the children anew. A null child list yields an empty list
                // rather than null.
                article.children?.map { EvaluationNamespaceArticleWrapper(it) } ?: emptyList<EvaluationNamespaceArticleWrapper>()
            }
            "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(article.meteredPaywallAccess)

            // Collection header template fields
            "collection_header_title" -> article.collectionTitle
            "collection_header_subtitle" -> article.collectionSubtitle
            "collection_header_icon_asset" -> article.collectionIconAsset

            else -> article.rawValues?.get(name)
        }
    }
}
