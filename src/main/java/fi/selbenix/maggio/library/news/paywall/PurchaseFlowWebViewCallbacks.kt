/*
 * Turns callback URLs from purchase-flow pages into Callback values; PaywallMeterOverlay calls
 * onCallback for each URL its wrapper hands over and acts on three of the results.
 */
package fi.selbenix.maggio.library.news.paywall

class PurchaseFlowWebViewCallbacks {
    companion object {
        /**
         * The only URL whose Callback name differs from its own: it maps to CLOSE_VIEW.
         */
        private const val SKIP_SCREEN = "maggio-callback:///skip-screen"
        private const val SIGN_IN = "maggio-callback:///sign-in"
        private const val ASK_PERMISSION = "maggio-callback:///ask-permission"
        private const val RETURN_TO_FRONT_PAGE = "maggio-callback:///return-to-frontpage"
        private const val RESET_METER = "maggio-callback:///reset-meter"
        private const val SUBSCRIBE = "maggio-callback:///iap-subscribe"

        /**
         * Matches the whole string exactly, so a URL with a query string, a fragment or different
         * case gives UNKNOWN.
         */
        fun onCallback(callback: String) : Callback {
            when (callback) {
                SKIP_SCREEN -> {
                    return Callback.CLOSE_VIEW
                }
                SIGN_IN -> {
                    return Callback.SIGN_IN
                }
                ASK_PERMISSION -> {
                    return Callback.ASK_PERMISSION
                }
                RETURN_TO_FRONT_PAGE -> {
                    return Callback.RETURN_TO_FRONT_PAGE
                }
                RESET_METER -> {
                    return Callback.RESET_METER
                }
                SUBSCRIBE -> {
                    return Callback.SUBSCRIBE
                }
                else -> {
                    return Callback.UNKNOWN
                }
            }
        }
    }

    enum class Callback {
        RETURN_TO_FRONT_PAGE,
        CLOSE_VIEW,
        RESET_METER,
        SIGN_IN,
        ASK_PERMISSION,
        SUBSCRIBE,
        UNKNOWN
    }
}
