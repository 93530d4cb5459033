/*
 * Reads the Google advertising identifier and the limit-tracking flag on the shared CPU executor
 * and hands the result back through a Kovenant promise, so the caller's thread never blocks on the
 * client. The promise resolves with the data, resolves with a null identifier when Play Services
 * is unavailable, and is rejected on any other exception.
 */
package fi.selbenix.maggio.library

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import fi.selbenix.common.ExecutorPool
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

object AdvertisingIdentifierProvider {
    fun advertisingIdentifier(context: Context): Promise<AdvertisingInfo, Exception> {
        val deferred = deferred<AdvertisingInfo, Exception>()

        ExecutorPool.cpuExecutor.execute {
            try {
                val advertisingIdClient = AdvertisingIdClient(context, 30000L, false, false)
                advertisingIdClient.start()
                val info = advertisingIdClient.info
                val googleAdId = info.id
                val isLimitTrackingEnabled = advertisingIdClient.info.isLimitAdTrackingEnabled
                deferred.resolve(AdvertisingInfo(googleAdId, isLimitTrackingEnabled))
            } catch (ignored: GooglePlayServicesNotAvailableException) {
                deferred.resolve(AdvertisingInfo(identifier = null, isLimitTrackingEnabled = false))
            } catch (e: Exception) {
                deferred.reject(e)
            }
        }

        // The promise is returned before the background task runs, so it may still be pending.
        return deferred.promise
    }
}
