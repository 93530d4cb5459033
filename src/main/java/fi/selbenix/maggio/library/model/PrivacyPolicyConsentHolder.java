/*
 * Keeps one PrivacyPolicyConsentInterface in a static field, reached through the singleton
 * INSTANCE.
 */
package fi.selbenix.maggio.library.model;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;

public final class PrivacyPolicyConsentHolder {
    
    /**
     * The field is static, so all callers share one value; it stays null until
     * setPrivacyPolicyConsent runs.
     */
    public static PrivacyPolicyConsentInterface privacyPolicyConsent;
    public static final PrivacyPolicyConsentHolder INSTANCE = new PrivacyPolicyConsentHolder();

    public final PrivacyPolicyConsentInterface getPrivacyPolicyConsent() {
        return privacyPolicyConsent;
    }

    public final void setPrivacyPolicyConsent(PrivacyPolicyConsentInterface privacyPolicyConsent) {
        PrivacyPolicyConsentHolder.privacyPolicyConsent = privacyPolicyConsent;
    }
}
