package fi.selbenix.common.privacypolicy

/**
 * An external consent management platform. The class named in the app's resources is created
 * with its JSON configuration, a Context and a CmpPresentationHelper that shows its views, and
 * then answers for the user's privacy policy consent.
 */
interface ExternalCmp : PrivacyPolicyConsentInterface {
    /**
     * Matches the provider named in the app config's CMP configuration.
     */
    val id: String
}
