/*
 * Calls AdManager members through Java reflection: each wrapper looks up its method with
 * getDeclaredMethod, makes it accessible, then invokes it. The lookup is repeated on every call
 * and nothing is cached. Most wrappers rethrow any failure as IllegalStateException with the
 * original cause kept, while invalidate only logs the failure. getMraidFile is the only wrapper
 * that accepts a null manager.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUserAgent
import java.io.File
import java.lang.reflect.Method

object AdsPrivateApi {
    fun createAdManager(
        application: Application,
        applicationIdentifier: String,
        dataDirLocation: StorageOption,
        appdataNetworking: IAppdataNetworking,
        maintainCache: Boolean
    ): AdManager {
        return try {
            // The receiver is null, so create is invoked as a static method; if it were an
            // instance method, invoke would throw NullPointerException, which then gets wrapped
            // below.
            getAdManagerFactory().apply { isAccessible = true }.invoke(
                null, application, applicationIdentifier,
                dataDirLocation, appdataNetworking, maintainCache
            ) as AdManager
        } catch (exception: Exception) {
            // This also catches NoSuchMethodException from the lookup, InvocationTargetException
            // wrapping whatever create itself threw, and ClassCastException from the cast.
            throw IllegalStateException(exception)
        }
    }

    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        return try {
            getAppdataNetworkingMethod().apply { isAccessible = true }
                .invoke(adManager) as IAppdataNetworking
        } catch (exception: Exception) {
            throw IllegalStateException(exception)
        }
    }

    fun getUserToken(
        adManager: AdManager,
        tokenListener: IAnalyticsUserTokenDownloader.TokenListener
    ) {
        return try {
            getGetUserTokenMethod().apply { isAccessible = true }
                .invoke(adManager, tokenListener)
            // invoke returns Object, so Unit makes the try expression match this function's Unit
            // return type.
            Unit
        } catch (exception: Exception) {
            throw IllegalStateException(exception)
        }
    }

    fun getMraidFile(adManager: AdManager?): File? {
        // A null manager returns null without any reflection; a non-null manager either yields a
        // File or throws.
        if (adManager == null) {
            return null
        }
        return try {
            getGetMraidFileMethod().apply { isAccessible = true }
                .invoke(adManager) as File
        } catch (exception: Exception) {
            throw IllegalStateException(exception)
        }
    }

    fun invalidate(adManager: AdManager) {
        try {
            getInvalidateMethod().apply { isAccessible = true }
                .invoke(adManager)
        } catch (exception: Exception) {
            // Callers of invalidate carry on after a failure, because the exception is only logged
            // here and not rethrown.
            Log.error(exception)
        }
    }

    fun getUserAgentInstance(): IUserAgent {
        return try {
            val userAgentKotlinObject = Class.forName("fi.selbenix.common.UserAgent")
            val instance = userAgentKotlinObject.getField("INSTANCE")
            check(instance.isEnumConstant) { "INSTANCE is not enum constant" }
            instance.isAccessible = true
            instance.get(userAgentKotlinObject) as IUserAgent
        } catch (exception: Exception) {
            throw IllegalStateException(exception)
        }
    }

    fun getAdManagerFactory(): Method {
        // The parameter types must match the declared signature exactly; Boolean::class.java is
        // the primitive boolean, so a create that takes java.lang.Boolean would not be found.
        return AdManager::class.java.getDeclaredMethod(
            "create",
            Application::class.java,
            String::class.java,
            StorageOption::class.java,
            IAppdataNetworking::class.java,
            Boolean::class.java
        )
    }

    /**
     * getDeclaredMethod only sees methods declared on AdManager itself, not inherited ones.
     */
    fun getAppdataNetworkingMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    fun getGetUserTokenMethod(): Method =
        AdManager::class.java.getDeclaredMethod(
            "getUserToken",
            IAnalyticsUserTokenDownloader.TokenListener::class.java
        )

    fun getGetMraidFileMethod(): Method =
        AdManager::class.java.getDeclaredMethod(
            "getMraidFile"
        )

    fun getInvalidateMethod(): Method =
        AdManager::class.java.getDeclaredMethod("invalidate")
}
