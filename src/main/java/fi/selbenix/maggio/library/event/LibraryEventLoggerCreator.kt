/*
 * Builds a logger reflectively from its class, then initializes it and sets its global attributes.
 */
@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context

import fi.selbenix.common.analytics.LibraryEventLogger

import org.json.JSONObject

internal fun initializeEventLogger(
    context: Context,
    eventLoggerClass: Class<*>,
    globalAttributes: JSONObject?
): LibraryEventLogger {
    // Requires a no-argument constructor; a class that is not a LibraryEventLogger throws at the
    // cast.
    val eventLogger = eventLoggerClass.newInstance() as LibraryEventLogger
    eventLogger.onCreate(context)
    eventLogger.setGlobalAttributes(globalAttributes)
    return eventLogger
}
