package fi.selbenix.common.privacypolicy

/**
 * Shows the privacy policy consent UI: the built-in prompt or an external consent platform's.
 */
interface PrivacyPolicyPresenterInterface {
    /**
     * Shows the consent UI when the user still has to make a choice, and calls completion once it
     * is closed; when no choice is needed, completion is called at once.
     */
    fun showPrivacyPolicyIfNeeded(completion: () -> Unit)

    /**
     * Shows the consent UI so the user can change an earlier choice.
     */
    fun showPrivacyPolicy()
}
