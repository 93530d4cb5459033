/*
 * On process start, builds the app setup and then either creates the standalone app or, when the
 * profile uses SD card storage that is unavailable, only marks the SD card as missing.
 */
package fi.selbenix.maggio.library

import androidx.multidex.MultiDexApplication

import fi.selbenix.editions.internal.util.DataStorage

class LibraryApplication : MultiDexApplication() {
    val maggioStandalone: MaggioStandalone = MaggioStandalone
    override fun onCreate() {
        super.onCreate()
        val appSetup = AppSetup(this)
        val userProfile = appSetup.userProfile
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(userProfile.storageLocation(), this)) {
            maggioStandalone.setSdCardMissing()
            // Returning here leaves no standalone app, so the state stays SD_CARD_MISSING and
            // startResettingApp does nothing.
            return
        }
        createStandaloneApp(userProfile, appSetup)
    }

    private fun createStandaloneApp(userProfile: UserProfile, appSetup: AppSetup) {
        maggioStandalone.create(
            this, userProfile, appSetup.notificationsManager
        )
    }
}
