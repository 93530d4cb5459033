/*
 * Reads a stored authorization string from shared preferences and exposes it only when it uses the
 * Basic scheme.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences

class PreferencesBasicAuthGateway(private val preferences: SharedPreferences) :
    BasicAuthGateway {

    companion object {
        private const val USER_PROFILE_PREFERENCES_AUTH_KEY =
            "fi.selbenix.maggio.library.UserProfile.AUTH"
    }

    override fun getBasicAuth(): String? =
        preferences.getString(USER_PROFILE_PREFERENCES_AUTH_KEY, null).takeIf {
            // A missing value or any other prefix yields null.
            it?.startsWith("Basic ") ?: false
        }
}
