/*
 * Listeners hear of changes, and the getters give the current state. The IAB and US strings match
 * what AdViewProvider takes as iabConsentString and usPrivacyConsentString.
 */
package fi.selbenix.common.privacypolicy;

import java.util.List;

/**
 * The user's privacy policy consent: the accepted keys and the consent strings passed on to
 * analytics and ads.
 */
public interface PrivacyPolicyConsentInterface {
    void addListener(PrivacyPolicyConsentListener listener);

    boolean hasPrivacyConsentForKey(String key);

    List<String> getAcceptedKeys();

    String getAnalyticsPrivacyPolicyConsentString();

    String getIabString();

    String getUsString();
}
