package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

/**
 * A [Context] configured to use given [locale][java.util.Locale]. Used for content resolution with non-default locale.
 *
 * [context] Returns a [Context], configured with given [locale][java.util.Locale].
 * [locale] The locale held by this instance.
 */
class LocaleContext(context: Context, locale: Locale?) {
    /**
     * Configured only when a locale is given; otherwise the passed context as is.
     */
    val context: Context
    val locale: Locale

    val resources: Resources
        get() = context.resources

    fun getString(resId: Int): String {
        return context.getString(resId)
    }

    fun getString(resId: Int, vararg formatArgs: Any?): String {
        return context.getString(resId, *formatArgs)
    }

    init {
        if (locale != null) {
            val configuration = Configuration()
            configuration.setLocale(locale)
            // The new Configuration sets only the locale; other fields stay undefined, and the
            // result is a new context rather than a change to the given one.
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            // locale is always null here, so this is Locale.ROOT.
            this.locale = locale ?: Locale.ROOT
        }
    }
}
