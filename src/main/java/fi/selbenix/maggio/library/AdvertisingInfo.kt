/*
 * Carries a possibly null advertising identifier and the limit-ad-tracking flag.
 */
package fi.selbenix.maggio.library

data class AdvertisingInfo(val identifier: String?, val isLimitTrackingEnabled: Boolean)
