/*
 * Maps a UserProfile's authorization to a token interface; calls before configure read null and
 * write nothing.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

object UserTokenGateway : TokenGateway {

    private var userProfile: UserProfile? = null

    fun configure(userProfile: UserProfile) {
        UserTokenGateway.userProfile = userProfile
    }

    override fun setToken(token: String?) {
        userProfile?.setBasicAuthorization(token)
    }

    override fun getToken(): String? {
        // Removes every occurrence of the prefix, not only a leading one.
        return userProfile?.authorization?.replace("MaggioBearer ", "")
    }
}
