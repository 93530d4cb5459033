/*
 * Turns changes in the stored user token into login-state events for registered listeners. It
 * registers itself for access-information updates from the entitlements worker provider, but only
 * if the holder returns one at construction. On each update it compares the token UserTokenGateway
 * holds now with the last token it saw, kept in previousToken.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.JWT
import fi.selbenix.maggio.library.entitlements.UserTokenGateway

class LoginStateProvider : IssueAccessInformationProvider.Listener {
    val loginStateListeners: MutableSet<Listener> = mutableSetOf()
    /**
     * Seeded at construction, so only changes after this object exists are reported; a user
     * already logged in at that point never produces LOGGED_IN.
     */
    var previousToken: String? =UserTokenGateway.getToken()
    private val currentToken: String? get() = UserTokenGateway.getToken()

    init {
        val entitlementsWorkerActiveEntitlementsProvider =
            EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()

        entitlementsWorkerActiveEntitlementsProvider?.addAccessInformationUpdatesListener(this)
    }

    private fun notifyListeners(loginState: LoginState) {
        // Listeners are kept in a set, so a listener added twice is still notified once per
        // change.
        for (listener in loginStateListeners) {
            listener.onUserLoggedInStatusChanged(loginState)
        }
    }

    fun addLoginStateListener(listener: Listener) {
        loginStateListeners.add(listener)
    }

    fun removeLoginStateListener(listener: Listener) {
        loginStateListeners.remove(listener)
    }

    /**
     * Cases: no previous token and a current one gives LOGGED_IN; a previous token and none now
     * gives LOGGED_OUT; two tokens with different entitlements give ENTITLEMENTS_CHANGED. Both
     * null, or equal entitlements, gives nothing. previousToken is updated before listeners run,
     * so any update they trigger compares against the new token.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        val currentToken = this.currentToken
        val previousToken = this.previousToken

        if (currentToken == null && previousToken != null) {
            this.previousToken = null
            notifyListeners(LoginState.LOGGED_OUT)
        } else if(currentToken != null && previousToken == null) {
            this.previousToken = currentToken
            notifyListeners(LoginState.LOGGED_IN)

        } else if(currentToken != null && previousToken != null) {
            // Entitlements are compared element by element. A token that was reissued with the
            // same entitlements fires nothing, and previousToken keeps the older string.
            val newToken: JWT = JWT(currentToken)
            val oldToken: JWT = JWT(previousToken)

            if (!newToken.entitlements.contentEquals(oldToken.entitlements)) {
                this.previousToken = currentToken
                notifyListeners(LoginState.ENTITLEMENTS_CHANGED)
            }
        }
    }

    // A failed update leaves the login state unchanged.
    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {

    }

    enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(loginState: LoginState)
    }
}
