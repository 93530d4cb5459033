/*
 * Extension helpers used by the article server to look up an article's assets by local name and to
 * pick a content type for a URL.
 */
@file:JvmName("NewsArticleHttpServerKt")

package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

/**
 * Matches the target against gallery photos first, then assets, by localName; null lists or no
 * match yield false.
 */
internal fun NewsArticle.hasAsset(target: String?): Boolean {
    photoGalleries?.forEach { perArticleNewsGallery ->
        perArticleNewsGallery.forEach { perArticlePhoto ->
            if (perArticlePhoto.localName == target) {
                return true
            }
        }
    }
    assets?.forEach { perArticleAsset ->
        if (perArticleAsset.localName == target) {
            return true
        }
    }
    return false
}

internal fun String.mimeType(mimeTypeMap: MimeTypeMap): String {
    // The extension is lowercased before lookup; when Android's map knows none, js and ttf/otf get
    // fixed types, and anything else, or a URL with no extension, becomes
    // application/octet-stream.
    val extension = MimeTypeMap.getFileExtensionFromUrl(this)?.lowercase() ?: return "application/octet-stream"

    return mimeTypeMap.getMimeTypeFromExtension(extension) ?: when (extension) {
        "js" -> "application/javascript"
        "ttf", "otf" -> "application/font-sfnt"
        else -> "application/octet-stream"
    }
}

/**
 * Gallery photos are checked before plain assets, and a name found in neither still counts as
 * ASSETS.
 */
internal fun NewsArticle.typeOfAsset(target: String?): NewsArticleAssetType {
    photoGalleries?.forEach { perArticleNewsGallery ->
        perArticleNewsGallery.forEach { perArticlePhoto ->
            if (perArticlePhoto.localName == target) {
                return if (perArticlePhoto.requiredByHtml) {
                    NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
                } else {
                    NewsArticleAssetType.GALLERY_PHOTOS
                }
            }
        }
    }
    assets?.forEach { perArticleAsset ->
        if (perArticleAsset.localName == target) {
            return NewsArticleAssetType.ASSETS
        }
    }

    return NewsArticleAssetType.ASSETS
}
