/*
 * Assembles the analytics context for a tracked article. It looks up the tracker's state by issue
 * UUID, then combines the article's and section's parsed analytics data, entitlements when that
 * provider is configured, the user token and the privacy-consent fields into one map.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import java.util.LinkedHashMap
import java.util.UUID

public class NewsArticleAnalyticsDataAggregator(
    private val tracker: NewsArticlesTracker,
    private val userTokenGateway: TokenGateway) {

    companion object {
        public var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }

    private val privacyPolicyConsentHolder = PrivacyPolicyConsentHolder.INSTANCE

    fun analyticsContextJson(issueUuid: UUID?): Map<String, Any?> {
        val state = tracker.findArticle(issueUuid)
        // With no tracked article, "article" is an empty map; if there is an article but its
        // analytics data can't be parsed, it is null.
        val articleHolder = (if (state?.article != null) analyticsDataFromArticle(state.article)?.toMutableMap() else LinkedHashMap<Any?, Any?>()) as MutableMap<Any?, Any?>?
        val sectionHolder = analyticsSectionDataFromTabConfig(state?.tabConfig)?.toMutableMap()

        val consent = privacyPolicyConsentHolder.getPrivacyPolicyConsent()
        val consentKeys = consent?.acceptedKeys ?: listOf<String>()

        val additionalData = hashMapOf<String, Any?>()
        // The maps are stored by reference, so the entitlements put into sectionHolder further
        // down still appear in the returned map.
        additionalData["article"] = articleHolder
        additionalData["section"] = sectionHolder

        if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured()) {
            additionalData["entitlements"] = EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
                .analyticsData ?: HashMap<Any?, Any?>()
        }

        additionalData["richie_user_token"] = userTokenGateway.token
        // True only when at least one key is accepted; with no consent at all this is false and
        // the key list is empty.
        additionalData["privacy_policy_consent"] = !consentKeys.isEmpty()
        additionalData["privacy_policy_consent_keys"] = consentKeys
        // Missing consent strings become "" rather than null.
        additionalData["iab_tc_string"] = consent?.iabString ?: ""
        additionalData["us_tc_string"] = consent?.usString ?: ""

        // Add the tab's access entitlements to the section analytics data
        if (state?.tabConfig?.newsFeedConfig?.accessEntitlementsList != null) {
            // If the section data is null, the tab's entitlements are silently dropped.
            sectionHolder?.put("entitlements", state.tabConfig?.newsFeedConfig?.accessEntitlementsList!!)
        }

        return additionalData
    }
}
