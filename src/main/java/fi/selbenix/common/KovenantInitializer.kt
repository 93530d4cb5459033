/*
 * Starts Kovenant for Android and makes resolving an already completed promise log a warning with
 * both values.
 */
package fi.selbenix.common

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant

object KovenantInitializer {
    fun configureKovenant() {
        startKovenant()
        Kovenant.context {
            multipleCompletion = { currentValue, newValue -> Log.warn("Tried resolving with $newValue, but is $currentValue") }
        }

    }
}
