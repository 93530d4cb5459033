/*
 * Keeps one FeedStylingController per string key, creating each on first request through a factory
 * that setFactory must install beforehand.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

object FeedStylingControllerHolder {
    private var factory: (() -> FeedStylingController)? = null
    private val store = HashMap<String, FeedStylingController>()

    fun setFactory(factory: () -> FeedStylingController) {
        this.factory = factory
    }

    /**
     * On a miss, builds a controller with the current factory and stores it, so later calls with
     * that key get the same instance.
     */
    fun getFeedStylingController(key: String): FeedStylingController {
        var fsc = store[key]
        if (fsc != null) return fsc

        val f = factory
        if (f != null) {
            fsc = f()
            Log.debug("creating new FeedStylingController")
            store[key] = fsc
            return fsc
        }

        throw IllegalStateException("FeedStylingControllerHolder factory not set")
    }
}
