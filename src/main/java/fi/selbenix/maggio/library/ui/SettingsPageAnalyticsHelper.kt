/*
 * Writes settings page analytics events through LibraryAnalytics, one named event per user action.
 * Only the offline download change carries an attribute: the new mode as a lowercase string.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

public object SettingsPageAnalyticsHelper {

    /**
     * Attribute key under which the new offline download mode is recorded.
     */
    public const val ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS: String = "NewOfflineDownloadSetting"

    public const val SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED: String = "Settings: offline download setting changed"

    @JvmStatic
    public fun onOfflineDownloadSettingChanged(offlineSetting: NewsOfflineDownloadMode) {
        val event = Event.create(SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED)
        // The when is an exhaustive expression with no else branch, so any new
        // NewsOfflineDownloadMode value must be mapped here before the code compiles.
        val eventWithAttribute = when (offlineSetting) {
            NewsOfflineDownloadMode.NEVER -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "never")
            NewsOfflineDownloadMode.WIFI -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "wifi")
            NewsOfflineDownloadMode.ALWAYS -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "always")
        }
        LibraryAnalytics.write(eventWithAttribute)
    }

    @JvmStatic
    public fun onPrivacyPolicyConsentButtonTapped() {
        // Unlike the offline setting event, these event names are inline literals, not constants.
        LibraryAnalytics.write(Event.create("Settings: privacy policy consent button tapped"))
    }

    @JvmStatic
    public fun onUserOpenedSettings() {
        LibraryAnalytics.write(Event.create("Settings: open"))
    }

    @JvmStatic
    public fun onUserTouchedLoginButton() {
        LibraryAnalytics.write(Event.create("Settings: login"))
    }

    @JvmStatic
    public fun onUserTouchedLogoutButton() {
        LibraryAnalytics.write(Event.create("Settings: logout"))
    }
}
