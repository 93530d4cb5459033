package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.IOUtils
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity
import fi.selbenix.maggio.library.preview.util.AuthorUtils
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.util.DebugInfoSender

/*
Class that decides what should be done based on what the user does on the Settings Page.
*/
public class SettingsPageInteractor(
    private val activity: Activity,
    private val librarySync: LibrarySync,
    private val appConfigUpdater: AppConfigUpdater
) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val issueDownloader: IssueDownloader = IssueDownloader.INSTANCE
    private val navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator
    private val debugInfoSender = DebugInfoSender(activity)
    private val screenTracker = ScreenTrackerHolder.screenTracker
    /**
     * Bound in init and unbound in onDestroy; owners must call onDestroy to release the
     * connection.
     */
    private val billingServiceConnector = BillingServiceConnector(
        object : BillingServiceConnector.ServiceConnectionListener {
            override fun onServiceConnected() {
                // Nothing to do once the billing service is connected.
            }
        }
    )
    private val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider

    private val iapRestorer get() = IapRestorerHolder.iapRestorer

    init {
        billingServiceConnector.bind(activity)
    }

    private fun firstLoginViewItemIsPaywallSignIn(): Boolean {
        // Builds a new profile on each call; a missing profile or config means the regular sign-in
        // activity is used.
        val appConfig = UserProfile.newInstance(activity)?.appConfig
        val loginViewConfigurations = appConfig?.loginViewConfiguration
        return loginViewConfigurations != null && loginViewConfigurations.isPaywallSignInConfiguration
    }

    private fun showPaywallLoginView(): Boolean {
        return firstLoginViewItemIsPaywallSignIn()
    }

    private fun startLogoutActivityIfNeeded(profile: UserProfile) {
        // Opens the logout web page only when the config has a logout url; otherwise local
        // sign-out still runs.
        val appConfig = profile.appConfig ?: return

        val url = appConfig.logoutUrl ?: return

        val title = localeContext.getString(R.string.ui_sign_out_button_title)
        val intent = WebViewActivity.intent(activity, url, title)
        activity.startActivity(intent)
    }

    //Interaction methods

    /*
    Restores the user's in-app purchases, if a restorer is available.
    */
    public fun doRestorePurchases() {
        iapRestorer?.restorePurchases()
    }

    /*
    Sends the user's debug info.
    */
    public fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    /*
    Shows the privacy policy and records the tap in analytics.
    */
    public fun doShowPrivacyPolicy() {
        navigationCoordinator?.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    /*
    Shows the push notification settings.
    */
    public fun doShowPushNotificationSettings() {
        navigationCoordinator?.showPushNotificationSettingsUI()
    }

    /*
    Shows the paywall sign-in view if it is configured, otherwise starts the sign-in activity.
    */
    public fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()

        if (showPaywallLoginView()) {
            navigationCoordinator?.showModalSignInView(null)
        } else {
            // The screen change is reported only on the activity path; the modal sign-in view is
            // not reported here.
            screenTracker.currentScreenChanged("UserWantsToSignIn")
            ActivityHelpers.startSignInForResult(activity)
        }
    }

    /*
    Deletes downloaded issues and cached data from the device.
    Clears the user's authorization and signs them out.
    */
    public fun doSignOut(userProfile: UserProfile) {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()

        // The logout page is started before local state is cleared, while the profile's config is
        // still readable.
        startLogoutActivityIfNeeded(userProfile)

        // Pending syncs and config updates are cancelled before issues are deleted so they cannot
        // write data again afterwards.
        librarySync.cancelUpdates()
        appConfigUpdater.cancelUpdates()
        issueDownloader.deleteAllIssues()
        LibraryAnalytics.setSignedIn(false)
        AppInfoProviderHolder.appInfoProvider?.signedIn = false
        // Analytics and app info are marked signed out before the profile's authorization is
        // cleared.
        userProfile.clearAuthorization()

        if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured()) {
            EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider().userSignOut()
        }

        // The cache dir is read from the profile's current storage location; deletion runs in the
        // background without waiting.
        IOUtils.deleteDirQuietlyInBackground(DataStorage.issuesCacheDir(activity, userProfile.storageLocation()), null)
        // Preview builds skip the distribution entitlements sign-out and instead clean up and go
        // straight back to sign-in.
        if (!LibraryDeployment.isPreview()) {
            distEntitlementsProvider?.onSignOut()
        }

        if (LibraryDeployment.isPreview()) {
            AuthorUtils.cleanUp(activity)
            ActivityHelpers.startSignInForResult(activity)
        }
    }

    /*
    Opens the account picker and finishes the current activity.
     */
    public fun doSwitchAccounts() {
        val intent = Intent(activity, AccountPickerActivity::class.java)
        activity.startActivity(intent)
        // The current activity is finished so the account picker replaces it instead of stacking
        // on top.
        activity.finish()
    }

    public fun onDestroy() {
        billingServiceConnector.unbind(activity)
    }

    public fun openLegalInformationActivity() {
        val intent = Intent(activity, LegalInformationActivity::class.java)
        activity.startActivity(intent)
    }

    //Local settings setter functions

    /*
    Asks the user to confirm changing the storage location.
    The cancel callback is called if the user declines or cancels the dialog.
    */
    public fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: SettingsPageFragment.CancelCallback) {
        // Picking the current location does nothing: no dialog appears and cancelCallback is not
        // called.
        if (storageLocation == userProfile.storageLocation()) {
            return
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
        builder.setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))

        val positive = localeContext.getString(R.string.ui_data_storage_alert_positive)
        // On confirm, the companion function changes the location, wipes the old cache and
        // restarts the app.
        builder.setPositiveButton(positive) { _: DialogInterface, _: Int -> setStorageLocation(userProfile, storageLocation, activity) }

        val negative = localeContext.getString(R.string.ui_data_storage_alert_negative)
        builder.setNegativeButton(negative) { _: DialogInterface, _: Int -> cancelCallback.onCancel() }
        // Back or tapping outside the dialog counts as declining, so the caller can revert its
        // selection.
        builder.setOnCancelListener { cancelCallback.onCancel() }
        // A show failure is only logged; neither callback runs then, so the caller's selection is
        // not reverted.
        try {
            builder.show()
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    public companion object {
        private fun clearAndDeleteAppData(profile: UserProfile, activity: Activity) {
            // Clears the data of the location the profile holds now, so it runs before the profile
            // takes the new location.
            val issuesCacheDirFile = DataStorage.issuesCacheDir(activity, profile.storageLocation())
            if (issuesCacheDirFile != null) {
                Helpers.deleteDirectory(issuesCacheDirFile)
            } else {
                Log.error("issues cache dir is null for some reason")
            }
            // ETags are cleared with the cache so later requests fetch full content instead of
            // expecting cached data.
            profile.clearETags()
        }

        @JvmStatic
        public fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            // Order matters: the old location's data is cleared first, then the location is saved,
            // then the restart applies the new location.
            clearAndDeleteAppData(userProfile, activity)
            userProfile.setStorageLocation(storageLocation)
            AppUtils.restartApp(activity)
        }
    }

}
