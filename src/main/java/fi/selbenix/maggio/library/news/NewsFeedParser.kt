/*
 * Turns a news feed JSON string into a NewsFeed model. The text is read twice: once as plain maps
 * to keep each article's raw fields keyed by its id, and once through a Gson set up with custom
 * deserializers for the typed model. The raw map is then attached to each parsed article by id.
 * Articles that open in an external browser have their content cleared.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto

import java.util.Date

object NewsFeedParser {
    /**
     * Built once with the object, and shared by every parseNewsFeed call.
     */
    private val gson: Gson = run {
        GsonBuilder()
                .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
                .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
                .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
                .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
                .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type, NewsAssetListDeserializer())
                .create()
    }

    @Throws(Exception::class)
    fun parseNewsFeed(json: String?): NewsFeed {
        if (null == json) {
            throw Exception("Null JSON")
        } else {
            val newsArticlesRaw = parseRawArticleList(json)
            // Articles without a string "id" are left out; if two articles share an id, the later
            // one wins.
            val articlesRawMap = newsArticlesRaw.mapNotNull { rawArticle ->
                (rawArticle["id"] as? String)?.let { articleId ->
                    Pair(articleId, rawArticle)
                }
            }.toMap()

            val newsFeed = gson.fromJson(json, NewsFeed::class.java)
            // Items that are not NewsArticle instances, and a null item list, are left untouched.
            newsFeed.items?.forEach { newsItem ->
                (newsItem as? NewsArticle)?.let { article ->
                    article.rawValues =
                            article.id?.let { id ->
                                articlesRawMap[id]
                            }

                    // An external browser URL takes over, so stored HTML and the content URL are
                    // dropped.
                    if (article.externalBrowserUrl != null) {
                        article.clearContentHTMLDocument()
                        article.contentExternalUrl = null
                    }
                }
            }
            return newsFeed
        }
    }

    @Throws(Exception::class)
    fun parseRawArticleList(json: String): List<Map<String, Any?>> {
        val fullGson = Gson()
        // The top level must be an object whose values are lists of objects; the "articles" list
        // is required.
        val type = object : TypeToken<Map<String, List<Map<String, Any?>>>>() {}.type
        val jsonData = fullGson.fromJson<Map<String, List<Map<String, Any?>>>>(json, type)
        return jsonData["articles"]
                ?.onEach {
                    // Drop large or unneeded fields from the raw values
                    val editable = it as MutableMap<String, Any?>
                    editable.remove("content_html_document")
                    editable.remove("photos")
                    editable.remove("assets")
                }
                ?: throw Exception("Raw articles not found")
    }

    /**
     * Same adapters as the feed parser except the NewsItem one, for reading a lone article; a new
     * Gson is built on each call.
     */
    fun singleArticleGson(): Gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
            .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type, NewsAssetListDeserializer())
            .create()
}
