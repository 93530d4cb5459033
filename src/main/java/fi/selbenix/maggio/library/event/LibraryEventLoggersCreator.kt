/*
 * Builds the list of analytics event loggers for the library and returns it in a fixed order. The
 * HTTP logger is created first and handed to the callback. Loggers named by class in two
 * string-array resources are then created by reflection and appended, the default set before the
 * additional set. One set of global attributes, read from default shared preferences as JSON, goes
 * to the HTTP logger and to each reflected logger. A listed class that fails to load or initialize
 * is logged and skipped, so the list holds only the loggers that were built.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import android.preference.PreferenceManager
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.AdvertisingInfo
import org.json.JSONObject

object LibraryEventLoggersCreator {

    fun createLoggers(
        context: Context,
        advertisingInfo: AdvertisingInfo,
        configuration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
        analyticsContextProviderCallback: (analyticsContextProvider: AnalyticsContextProvider) -> Unit
    ): List<LibraryEventLogger> {
        // The list order is the creation order: the HTTP logger, then the default loggers, then
        // the additional ones.
        val eventLoggers: MutableList<LibraryEventLogger> = ArrayList()
        // Read once here so that every logger built below gets the same attributes object, which
        // may be null.
        val globalAttributes = getExtraGlobalAttributes(context)

        val httpEventLogger = createHttpEventLogger(
            context,
            advertisingInfo,
            globalAttributes,
            configuration,
            downloadQueue,
            userAgent,
            privacyPolicyConsentProvider
        )
        if (httpEventLogger != null) {
            eventLoggers.add(httpEventLogger)
            // The callback receives the HTTP logger as its AnalyticsContextProvider before any
            // reflected logger exists.
            analyticsContextProviderCallback(httpEventLogger)
        }

        addDefaultLoggers(context, eventLoggers, globalAttributes)
        addAdditionalLoggers(context, eventLoggers, globalAttributes)

        return eventLoggers
    }

    fun createHttpEventLogger(
        context: Context,
        advertisingInfo: AdvertisingInfo,
        globalAttributes: JSONObject?,
        configuration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String?,
        privacyPolicyConsentInterfaceProviderBlock: (() -> PrivacyPolicyConsentInterface?)?
    ): HttpEventLogger {
        // Without a stored push token the logger gets the literal "unknown".
        val notificationToken = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("push_instance_token", "unknown")

        // A null block gives a null provider. Otherwise the wrapper calls the block each time
        // consent is asked for, so consent is not fixed at creation time.
        val privacyPolicyConsentProviderInterface =
            privacyPolicyConsentInterfaceProviderBlock?.let {
                HttpEventLogger.PrivacyPolicyConsentProvider { privacyPolicyConsentInterfaceProviderBlock() }
            }

        val httpEventLogger = HttpEventLogger(
            configuration,
            advertisingInfo.identifier,
            advertisingInfo.isLimitTrackingEnabled,
            downloadQueue,
            userAgent,
            privacyPolicyConsentProviderInterface,
            notificationToken
        )
        // onCreate runs with the context before the global attributes are set on the logger.
        httpEventLogger.onCreate(context)
        httpEventLogger.setGlobalAttributes(globalAttributes)
        return httpEventLogger
    }

    /**
     * Returns null when the key is absent or when the stored text is not a JSON object. For
     * example "[1]" makes JSONObject throw, and the catch turns that into null.
     */
    fun getExtraGlobalAttributes(context: Context): JSONObject? {
        return try {
            val globalAttributesString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("global_attributes", null)
            if (globalAttributesString != null) JSONObject(globalAttributesString) else null
        } catch (ignored: Exception) {
            null
        }
    }

    fun addDefaultLoggers(
        context: Context,
        eventLoggers: MutableList<LibraryEventLogger>,
        globalAttributes: JSONObject?
    ) {
        addLoggers(context, eventLoggers, R.array.m_config_default_event_loggers, globalAttributes)
    }

    fun addAdditionalLoggers(
        context: Context,
        eventLoggers: MutableList<LibraryEventLogger>,
        globalAttributes: JSONObject?
    ) {
        addLoggers(context, eventLoggers, R.array.m_config_additional_event_loggers, globalAttributes)
    }

    @Suppress("TooGenericExceptionCaught")
    fun addLoggers(
        context: Context,
        eventLoggers: MutableList<LibraryEventLogger>,
        stringArrayResource: Int,
        globalAttributes: JSONObject?
    ) {
        // Each array entry is a fully qualified class name; an empty array adds nothing.
        for (eventLoggerClassName in context.resources.getStringArray(stringArrayResource)) {
            try {
                @Suppress("UNCHECKED_CAST")
                val eventLoggerClass = Class.forName(eventLoggerClassName) as Class<LibraryEventLogger>
                val eventLogger = initializeEventLogger(context, eventLoggerClass, globalAttributes)
                // initializeEventLogger may give null; such a class is left out of the list.
                if (eventLogger != null) {
                    eventLoggers.add(eventLogger)
                }
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }
}
