/*
 * Holds one process-wide AdManager: configure sets it, invalidate clears it, and adManager()
 * returns it or throws while none is set.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

internal object AdManagerHolder {

    private var adManager: AdManager? = null

    val isConfigured: Boolean
        get() = adManager != null

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun invalidate() {
        adManager = null
    }

    // Throws if not configured
    fun adManager(): AdManager {
        return adManager ?: throw IllegalStateException("Class not configured")
    }
}
