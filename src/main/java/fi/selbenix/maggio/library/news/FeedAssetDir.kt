/*
 * Maps an article UUID to its asset directory name, "article-<uuid>", and to that directory's
 * absolute path under feedBaseDir.
 */
package fi.selbenix.maggio.library.news

import java.io.File

class FeedAssetDir(val feedBaseDir: String, val appAssetPackDir: () -> String?) {
    fun assetDirForArticle(articleUuid: String): String {
        val assetDirName = "article-$articleUuid"

        return assetDirName
    }

    fun assetDirPathForArticle(articleUuid: String): String {
        return File(feedBaseDir, assetDirForArticle(articleUuid)).absolutePath
    }

}
