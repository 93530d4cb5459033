/*
 * Toggles certificate pinning on the UrlDownloadQueueSettings singleton through reflection rather
 * than a compile-time reference. setCertificatePinningDisabled first resolves the singleton
 * instance, then finds its boolean setter, then invokes it. Lookup failures come back wrapped in
 * IllegalStateException.
 */
package fi.selbenix.maggio.library

import java.lang.reflect.Method

/**
 * This is internal to URLDownloadQueue behaviour. Do not use this unless necessary.
 */
internal object UrlDownloadQueueSettingsPrivateApi {

    fun setCertificatePinningDisabled(disabled: Boolean) {
        val urlDownloadQueueSettingsInstance = getUrlDownloadQueueSettingsInstance()

        val setCertificatePinningDisabledMethod =
            getSetCertificatePinningDisabledMethod(urlDownloadQueueSettingsInstance)
        setCertificatePinningDisabledMethod.invoke(
            urlDownloadQueueSettingsInstance,
            disabled
        )
    }

    fun getUrlDownloadQueueSettingsInstance(): Any {
        try {
            val clazz = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")
            val field = clazz.getField("INSTANCE")
            // Requiring an enum constant means the settings type must be an enum with an INSTANCE
            // entry.
            if (!field.isEnumConstant) throw IllegalStateException("INSTANCE is not enum constant")
            field.isAccessible = true
            // The field is static, so the argument passed to get is ignored.
            return field.get(clazz)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getSetCertificatePinningDisabledMethod(instance: Any): Method {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            val method = instance.javaClass.getDeclaredMethod(
                "setCertificatePinningDisabled",
                java.lang.Boolean.TYPE
            )
            method.isAccessible = true
            return method
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }
}
