/*
 * Process-wide holder whose paywall stays null until configure builds it. The meter gets a
 * SharedPreferences-backed store, the normal clock and a Handler-based timer.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.ads.NormalClock
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import java.util.Date

object NewsPaywallHolder {

    private fun timerFactory(): (Date, () -> Unit) -> ScheduledRunner {
        return { firingDate, block ->
            val delay = firingDate.time - Date().time
            val runner = HandlerRunner()
            runner.schedule(delay, block)
            runner
        }
    }

    var paywall: NewsPaywall? = null

    fun configure(context: Context,
                  newsPaywallMeterConfig: NewsPaywallMeterConfig,
                  accessInformationProvider: IssueAccessInformationProvider,
                  newsGlobalAccessEntitlements: List<String>?) {
        val meter = NewsPaywallMeter(
                newsPaywallMeterConfig,
                SharedPreferencesMeterDataStore(context),
                NormalClock(),
                timerFactory())

        paywall = NewsPaywall(
                meter,
                accessInformationProvider,
                newsGlobalAccessEntitlements)
    }
}
