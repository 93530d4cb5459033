/*
 * Declares the paywall-wide callback, which passes the paywall itself to each listener.
 */
package fi.selbenix.maggio.library.paywall

/**
 * Told by [NewsPaywall] when its overall state (entitlements, meter counts, period) changes.
 */
interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
