/*
 * Wires up the library for an Application: it creates the user profile, then configures
 * notifications, the issue catalog, library sync, app config updates, crash reporting and locale
 * through their holders. Most collaborators get lambdas rather than values, so they read the
 * profile's current storage location and app config each time they run. The listener returned by
 * the catalog setup is passed on to library sync.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.util.Locale

internal class AppSetup(private val application: Application) {
    /**
     * Resolves the locale named by the m_config_preferred_locale string, returning null if the
     * string is empty or not listed in m_config_accepted_locales. For example, a value "fi" that
     * appears in that list yields Locale("fi"). Each read also makes that locale the JVM default,
     * so the getter has a side effect; it is read only once, at the end of init.
     */
    private val preferredLocale: Locale?
        get() {
            // Get the target locale string
            val stringLocale = application.getString(R.string.m_config_preferred_locale)

            if (TextUtils.isEmpty(stringLocale)) {
                Log.debug("No preferred locale found, skipping override.")
                return null
            }

            val allowedLocales = application.resources.getStringArray(R.array.m_config_accepted_locales)

            if (!allowedLocales.contains(stringLocale)) {
                Log.warn("Locale '$stringLocale' not found in accepted locales, skipping override.")
                return null
            }

            Log.debug("Setting locale: $stringLocale")

            // Construct the locale object and make it the new default locale
            val locale = Locale(stringLocale)
            Locale.setDefault(locale)
            return locale
        }

    val userProfile: UserProfile

    val notificationsManager: NotificationsManager

    // Only available when the app config defines both the issue list URL template and the orgs.
    private fun editionsListProvider(): EditionsListProvider? {
        val config = userProfile.appConfig

        val editionsIssueListUrlTemplate = config?.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = userProfile.appConfig?.editionsOrgs ?: return null

        // The final lambda defers the storage location lookup, so the provider uses whatever
        // location the profile reports each time it asks.
        return EditionsListProvider(application, editionsIssueListUrlTemplate,
                editionsOrgs.toList(),
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                userProfile.issuesEtagStore,
                userProfile.issuesHashStore,
                ExecutorPool.fsExecutor,
                { userProfile.storageLocation() }
        )
    }

    init {
        // A null profile aborts setup with IllegalStateException, since everything below depends
        // on it.
        userProfile = UserProfile.newInstance(application) ?: throw IllegalStateException("could not create user profile")

        KovenantInitializer.configureKovenant()

        DebugMode.setDebugModeIfNeeded(application, PreferenceManager.getDefaultSharedPreferences(application))

        val storageLocation = userProfile.storageLocation()
        val currentIssuesJsonFile = DataStorage.issuesJsonFile(application, storageLocation)

        // The version check runs only when DataStorage returns an issues JSON file for the current
        // storage location; it receives the etag store and that file.
        currentIssuesJsonFile?.let {
            VersionChecks.create(application, userProfile.issuesEtagStore, it).performClearEtagAndIssuesJsonFor201911039()
        }

        PushNotificationConfigProviderHolder.pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)

        NotificationsManagerHolder.configure(application, application)
        notificationsManager = NotificationsManagerHolder.notificationsManager

        // Shared by the catalog loader and library sync.
        val storageLocationProvider: () -> StorageOption = { userProfile.storageLocation() }

        val listener = IssueCatalogHolder.configure(AllIssuesLoader(application,
                UiThreadExecutor,
                ExecutorPool.fsExecutor,
                storageLocationProvider,
                { userProfile.issuesEtagStore.etag = null }))

        val broadcastManager = LocalBroadcastManager.getInstance(application)
        val syncBroadcaster = SyncBroadcaster(broadcastManager)

        // The maggio-enabled check falls back to false while no app config exists. The last lambda
        // builds a new EditionsListProvider on every call, so it stays null until the config
        // carries both editions settings.
        LibrarySyncHolder.configure(application,
                listener,
                syncBroadcaster,
                { userProfile.appConfig?.isMaggioEnabled ?: false },
                { userProfile.hasAppConfig() },
                userProfile.issuesEtagStore,
                storageLocationProvider,
                { message, e -> Librarian.reportException(message, e) },
                { eTag, updated ->
                    if (updated) {
                        // File size used for the analytics attribute, or 0 when no issues JSON
                        // file is returned.
                        val length = DataStorage.issuesJsonFile(application, userProfile.storageLocation())?.length() ?: 0L

                        // Writes one event per product tag. If a tag has no latest issue,
                        // IssueGuid becomes the string "null", because calling toString on a null
                        // uuid gives that string.
                        for (key in listener.allProductTags()) {
                            val issue = listener.latestIssueForProductTag(key)
                            val analyticsEvent = Event.create("Did update latest available issue")
                                    .withAttribute("IssueGuid", issue?.uuid.toString())
                                    .withAttribute("ProductTag", key)
                                    .withAttribute("IssuesJsonEtag", eTag)
                                    .withAttribute("IssuesJsonByteSize", length)

                            LibraryAnalytics.write(analyticsEvent)
                        }
                    }
                },
                ExecutorPool.fsExecutor,
                { editionsListProvider() }
        )

        // Its callback starts an issue sync through LibrarySyncHolder.librarySync(), which is
        // configured above.
        AppConfigUpdaterHolder.configure(application, application.packageName, userProfile,
                { LibrarySyncHolder.librarySync().syncIssues() },
                syncBroadcaster, AppConfigUpdate.INSTANCE)

        setUpCrashReporting()
        IssueRenderingLifecycle.loadNativeLibraries()
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()
        // Reading preferredLocale here also replaces the JVM default locale when a valid one is
        // configured.
        LocaleContextHolder.INSTANCE.configure(application, preferredLocale)
    }

    private fun setUpCrashReporting() {
        Librarian.setUpCrashReportSystem(application)
        // Assertion failures passed to this callback are forwarded to Librarian under the message
        // "Assertion failure".
        Assertions.setAssertionCallback(object : Assertions.AssertionCallback {
            override fun onAssertionFailure(exception: AssertionError) {
                Librarian.reportException("Assertion failure", exception)
            }
        })
    }
}
