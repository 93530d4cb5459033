/*
 * Shows a short toast after a purchase restore attempt. Restores started automatically stay silent
 * when they fail or find no subscriptions, while user-started restores always get a message. Each
 * call reads the restorer's automatic-restore flag and then clears it, so the flag applies to one
 * notification only.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.widget.Toast
import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

class SubscriptionRestoreUiNotifier(
    private val context: Context,
    private val automaticIapRestorer: AutomaticIapRestorer? = null
) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun notifyUserIfNeeded(inAppPurchaseDescriptions: InAppPurchaseDescriptions?, isError: Boolean) {
        // With no restorer, every call is treated as a user-started restore.
        val isAutoRestore = automaticIapRestorer?.restoringPaywallPurchasesAutomatically ?: false
        // Cleared before any early return, so the next call is not wrongly treated as automatic.
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false

        if (isAutoRestore && isError) {
            return
        }

        // A null description and a null or empty subscription list both count as nothing restored.
        val isEmptyPurchases = inAppPurchaseDescriptions == null ||
                inAppPurchaseDescriptions.subscriptions.isNullOrEmpty()
        if (isEmptyPurchases && isAutoRestore) {
            return
        }

        // An error takes priority over an empty result. For example, a manual restore that fails
        // with no subscriptions shows the error text.
        val message = when {
            isError -> localeContext.getString(R.string.ui_detail_error_restore)
            isEmptyPurchases -> localeContext.getString(R.string.ui_no_subscription_to_restore)
            else -> localeContext.getString(R.string.ui_subscription_restored)
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
