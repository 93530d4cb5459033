package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Watches changes to the library user profile external user ID to keep
 * this external user ID updated in library analytics.
 */
object ExternalUserIdAnalytics {
    private var preferences: SharedPreferences? = null

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "fi.selbenix.maggio.library.UserProfile.externalUserId") {
            updateExternalUserIdInAnalytics()
        }
    }

    internal fun updateExternalUserIdInAnalytics() {
        val externalUserId = preferences?.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)

        // A missing, null or empty ID removes the attribute rather than publishing an empty value.
        if (externalUserId?.isEmpty() != false) {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserId")
        } else {
            LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserId" to externalUserId))
        }
    }

    /**
     * Starts listening shared preferences changes to keep the current external user ID
     * in library analytics.
     * @param context an Android context for shared preferences
     */
    fun start(context: Context) {
        // SharedPreferences holds listeners weakly, so the listener is kept in a field of this object
        // to keep it firing. Calling start again registers the same listener.
        preferences = PreferenceManager.getDefaultSharedPreferences(context)

        preferences?.registerOnSharedPreferenceChangeListener(listener)

        // Publishes the current value immediately, since the listener only fires on later changes.
        updateExternalUserIdInAnalytics()
    }
}
