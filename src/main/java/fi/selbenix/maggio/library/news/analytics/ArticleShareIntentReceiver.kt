/*
 * Reports which app an article was shared to: it scans the broadcast's extras for a ComponentName,
 * looks up that package's app label, and passes the label along with currentArticle to
 * onArticleShared.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fi.selbenix.maggio.library.event.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Must be set before the broadcast arrives; it is cleared after the first report.
         */
        public var currentArticle: NewsArticle? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return

        val keys = intent.extras?.keySet() ?: return
        for (key in keys) {
            // Each key is tried on its own, so a failure such as an unknown package is swallowed
            // and the remaining keys are still checked.
            try {
                val extra: Any? = intent.extras?.get(key)
                if (extra is ComponentName) {
                    context.packageManager?.let { packageManager ->
                        val appName = packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(extra.packageName, 128)
                        ).toString()

                        onArticleShared(appName, currentArticle)

                        // A second ComponentName extra in the same intent would report a null
                        // article.
                        currentArticle = null
                    }
                }
            } catch (e: Exception) { }
        }
    }
}
