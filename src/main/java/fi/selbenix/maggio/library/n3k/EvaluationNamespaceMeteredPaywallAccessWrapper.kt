/*
 * Turns a paywall access value into three boolean flags for templates. Each flag is true only when
 * the access equals that constant, and unknown names give null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

class EvaluationNamespaceMeteredPaywallAccessWrapper(
    val access: NewsArticle.MeteredPaywallAccess,
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "isFree" -> access == NewsArticle.MeteredPaywallAccess.FREE
            "isMetered" -> access == NewsArticle.MeteredPaywallAccess.METERED
            "isNoAccess" -> access == NewsArticle.MeteredPaywallAccess.NO_ACCESS
            else -> null
        }
    }
}
