/*
 * Reads a publisher item id from a launch intent's extras and hands it to NewsArticleOpener as a
 * push-notification page view, reporting the outcome through a completion callback. The two small
 * getters only inspect the extra, while openArticleFromIntent opens the article and shows a toast
 * when that fails.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.widget.Toast
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

class NotificationArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener,
) {

    fun getPublisherItemIdFromIntent(intent: Intent): String? = intent.extras?.getString(keyPublisherItemId)

    /**
     * True only when extras exist and hold a non-null string under keyPublisherItemId; an intent
     * with no extras gives false.
     */
    fun checkNotificationFromIntent(intent: Intent): Boolean = intent.extras?.run {
        getString(keyPublisherItemId) != null
    } ?: false

    fun openArticleFromIntent(
        intent: Intent,
        completion: (success: Boolean) -> (Unit),
    ) {
        val extras = intent.extras
        if (extras == null) {
            completion(false)
            return
        }
        extras.getString(keyPublisherItemId)?.also { publisherItemId ->
            newsArticleOpener.openArticleId(
                id = publisherItemId,
                groupId = null,
                navigationSource = PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION,
                forceSingleArticle = false,
                updateFrontTab = true,
            ) { success ->
                if (!success) {
                    // A failure shows a short toast before the result is passed on; a success is
                    // reported without any message.
                    Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
                }
                completion(success)
            }
        } ?: run {
            // Extras that lack the id also report false, so callers get a result whether the
            // bundle is missing or the key is.
            completion(false)
        }
    }

    companion object {
        const val keyPublisherItemId = "publisher_item_id"
    }
}
