/*
 * Builds the button model for the latest-issue view from the current issue's entitlements, sign-in
 * state, purchase config and download state, and relays button clicks as user actions. setIssue,
 * the config and access-update callbacks and the download callbacks all rebuild the whole model
 * through viewModel() and push it to the view model listener. Clicks go to the interaction
 * listener. The fields issue and isDownloading are the state those paths share. Until setIssue
 * gives a non-null issue, each pushed model has no buttons and no message. The constructor
 * registers for updates, so onDestroy should be called when the view goes away.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.text.TextUtils
import android.view.View

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.ProductAccessInformation
import fi.selbenix.editions.internal.model.ProductAccessInformation.Description
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.UUID

/**
 * Describes a common interaction logic
 **/
public class LatestIssueViewInteractor(context: Context) : UserProfile.AppConfigListener,
    ProductAccessInformationProvider.UpdateListener, ProgressChangeHandler.SimpleListener,
    IssueAccessInformationProvider.Listener {

    /**
     * Receives the user actions; each is invoked from a click listener built in viewModel() or
     * from defaultActionClick.
     */
    public interface LatestIssueViewInteractionListener {
        public fun onSignIn(issue: CatalogEntry?)
        public fun onOpenUrl(url: String)
        public fun onReadOrDownloadIssue(issue: CatalogEntry)
        public fun onShowDetail(issue: CatalogEntry)
        public fun onCoverClick(issue: CatalogEntry?)
    }

    /**
     * Read when a click happens, not when the button is built, so existing buttons use the
     * listener set most recently; clicks do nothing while it is null.
     */
    private var interactionListener: LatestIssueViewInteractionListener? = null

    private var viewModelListener: LatestIssueViewInteractorViewModelListener? = null

    /**
     * The constructor throws IllegalStateException if no profile can be created.
     */
    private val userProfile: UserProfile =
        UserProfile.newInstance(context) ?: throw IllegalStateException("could not get userprofile")

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Set only by download callbacks whose UUID matches the current issue; while true, the access
     * button shows the cancel title.
     */
    private var isDownloading: Boolean = false

    private val productAccessInformationProvider: ProductAccessInformationProvider =
        ProductAccessInformationProvider.INSTANCE

    private val entitlementsProvider: MultiEntitlementsProvider =
        MultiEntitlementsProviderHolder.multiEntitlementsProvider

    /**
     * Null means viewModel() yields an empty button list and no info text.
     */
    private var issue: CatalogEntry? = null

    /**
     * Interface for listeners of updates to view model.
     */
    public interface LatestIssueViewInteractorViewModelListener {
        public fun onViewModelUpdate(viewModel: LatestIssueButtonsViewModel)
    }

    /**
     * Registers this instance with the profile and both access providers; onDestroy removes it
     * from the entitlements provider, which keeps every listener (the profile holds its listeners
     * weakly, and the access provider only the latest one).
     */
    init {
        userProfile.addAppConfigListener(this)
        productAccessInformationProvider.setUpdateListener(this)
        entitlementsProvider.addAccessInformationUpdatesListener(this)
    }

    public fun onDestroy() {
        entitlementsProvider.removeAccessInformationUpdatesListener(this)
    }

    /**
     * Yields a button only when the description has both an action title and an action URL;
     * clicking it opens that URL through the interaction listener.
     */
    private fun getNoAccessActionButton(productIssueAccessDescription: Description?): LatestIssueButtonViewModel? {
        if (productIssueAccessDescription == null) {
            return null
        }

        val productIssueAccessActionTitle: String? = productIssueAccessDescription.actionTitle
        val productIssueAccessActionUrl: String? = productIssueAccessDescription.actionUrl

        if (productIssueAccessActionTitle == null || productIssueAccessActionUrl == null) {
            return null
        }

        val clickListener = View.OnClickListener {
            interactionListener?.onOpenUrl(productIssueAccessActionUrl)
        }

        return LatestIssueButtonViewModel(productIssueAccessActionTitle, clickListener, 0)
    }

    /**
     * Counts non-empty single and bundle identifiers plus the subscription list size, e.g. single
     * "a", bundle "" and two subscriptions give 1 + 0 + 2 = 3; null strings and a null list count
     * as 0.
     */
    private fun getNumProducts(): Int {
        val issue = issue ?: return 0
        var ret = 0
        if (!TextUtils.isEmpty(issue.singleProductIdentifier)) {
            ret++
        }
        if (!TextUtils.isEmpty(issue.bundleProductIdentifier)) {
            ret++
        }

        return ret + (issue.subscriptionProductIdentifiers?.size ?: 0)
    }

    /**
     * Decision tree: with access, one read/download/cancel button; signed in without access, an
     * info message and an optional action button; without access, a sign-in button for signed-out
     * users and a purchase button when purchases are on.
     */
    private fun viewModel(): LatestIssueButtonsViewModel {
        val buttons: MutableList<LatestIssueButtonViewModel> = mutableListOf()
        var errorMessage: String? = null

        issue?.also { issue ->
            val access = entitlementsProvider.accessToIssue(issue)

            val isAuthenticated: Boolean = userProfile.isAuthenticated()
            // An UNKNOWN access state counts as access only for a signed-in user, e.g. UNKNOWN
            // while signed out leads to the sign-in and purchase branch.
            val hasAccessToIssue: Boolean =
                access == IssueAccess.HAS_ACCESS ||
                    (access == IssueAccess.UNKNOWN && userProfile.isAuthenticated())

            // A signed-in user without access gets the message here and can still get the purchase
            // button from the else branch below.
            if (!hasAccessToIssue && isAuthenticated) {
                val description = getProductAccessDescription(
                    productTag = issue.productTag,
                    productAccessInformationProvider = productAccessInformationProvider
                )

                errorMessage = getNoAccessToIssueString(
                    description = description,
                    issue = issue,
                    userProfile = userProfile,
                    localeContext = localeContext
                )

                getNoAccessActionButton(description)?.let { buttons.add(it) }
            }

            if (hasAccessToIssue) {
                val onSelectRead = View.OnClickListener {
                    interactionListener?.onReadOrDownloadIssue(issue)
                }

                val text: String

                // The cancel title keeps the same onReadOrDownloadIssue callback, so the listener
                // has to tell cancel and download apart itself.
                if (isDownloading) {
                    text = localeContext.getString(R.string.ui_notif_download_action_cancel)
                } else {
                    // Read shows for an issue already on disk, download otherwise.
                    text = this@LatestIssueViewInteractor.issue?.let { localIssue ->
                        if (localIssue.isOnDisk) {
                            localeContext.getString(R.string.ui_read_issue_button_title)
                        } else {
                            localeContext.getString(R.string.ui_download_issue_button_title)
                        }
                    }
                            ?: localeContext.getString(R.string.ui_download_issue_button_title)
                }

                buttons.add(LatestIssueButtonViewModel(text = text, onSelect = onSelectRead, 0))

            } else {
                // We do not have (enough) access - information to the user - let them sign in
                if (userProfile.isUserLoginEnabled() &&
                    userProfile.hasLoginViewConfiguration() &&
                    !isAuthenticated
                ) {
                    val onSelectSignIn = View.OnClickListener {
                        interactionListener?.onSignIn(issue)
                    }

                    val button = LatestIssueButtonViewModel(
                        text = localeContext.getString(R.string.ui_library_menu_sign_in),
                        onSelect = onSelectSignIn,
                        0
                    )
                    buttons.add(button)
                }

                // offer purchase
                if (userProfile.isIapEnabled()) {
                    val numProducts = getNumProducts()

                    val singleIssueProductExists = numProducts > 0

                    val bundleProductExists: Boolean =
                        numProducts >= 1 &&
                            TextUtils.isEmpty(issue.singleProductIdentifier) &&
                            TextUtils.isEmpty(issue.bundleProductIdentifier)

                    // Since bundleProductExists needs numProducts >= 1, the purchase button
                    // appears exactly when at least one product identifier is counted.
                    if (singleIssueProductExists || bundleProductExists) {
                        val clickListener = View.OnClickListener {
                            interactionListener?.onShowDetail(issue)
                        }

                        // The app config title takes precedence over the localized default.
                        val purchaseButtonTitle: String =
                            userProfile.getAppConfig()?.purchaseButtonHasOptionsTitle ?:
                                localeContext.getString(R.string.ui_purchase_option_button_title)

                        buttons.add(
                            LatestIssueButtonViewModel(
                                text = purchaseButtonTitle,
                                onSelect = clickListener,
                                1
                            )
                        )
                    }
                }
            }
        }

        // errorMessage stays null unless a signed-in user lacks access.
        return LatestIssueButtonsViewModel(buttonsInfoText = errorMessage, buttons = buttons)
    }

    public fun getViewModelListener(): LatestIssueViewInteractorViewModelListener? = viewModelListener

    /**
     * Does not push a model; the next setIssue or update callback does.
     */
    public fun setViewModelListener(listener: LatestIssueViewInteractorViewModelListener?) {
        viewModelListener = listener
    }

    public fun getInteractionListener(): LatestIssueViewInteractionListener? = interactionListener

    public fun setInteractionListener(interactionListener: LatestIssueViewInteractionListener?) {
        this.interactionListener = interactionListener
    }

    public fun getIssue(): CatalogEntry? = issue

    /**
     * Set issue this view represents
     */
    public fun setIssue(issue: CatalogEntry?) {
        // Pushes a rebuilt model at once, so the view reflects the new issue immediately.
        this.issue = issue
        viewModelListener?.onViewModelUpdate(viewModel())
    }

    /**
     * Passes the issue even when it is null.
     */
    public fun defaultActionClick() {
        interactionListener?.onCoverClick(issue)
    }

    //region AppConfigListener

    override fun onAppConfigUpdated() {
        viewModelListener?.onViewModelUpdate(viewModel())
    }

    //endregion

    //region UpdateListener

    override fun onProductAccessUpdated() {
        // Product access changes reuse the same full rebuild.
        onAppConfigUpdated()
    }

    //endregion

    //region Progress Change Handling

    override fun onDownloadStart(issueId: UUID) {
        // Events for other issues and events arriving before an issue is set are ignored.
        val issue: CatalogEntry = issue ?: return
        if (issueId == issue.uuid) {
            isDownloading = true

            // Trigger update on start / cancel
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    override fun onDownloadProgress(issueId: UUID) {
        val issue: CatalogEntry = issue ?: return
        // Rebuilds only on the first progress event if the start was missed, not on each tick.
        if (issueId == issue.uuid && !isDownloading) {
            // Trigger update on start / cancel
            isDownloading = true

            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    /**
     * Clearing the flag restores the read or download title.
     */
    override fun onDownloadDone(issueId: UUID) {
        val issue: CatalogEntry = issue ?: return
        if (issueId == issue.uuid) {
            isDownloading = false

            // Trigger update on done
            viewModelListener?.onViewModelUpdate(viewModel())
        }
    }

    //endregion

    //region Entitlements Updates Listener

    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider
    ) {
        // Propagate the issue access information
        onAppConfigUpdated()
    }

    /**
     * The last pushed model stays unchanged on failure.
     */
    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        error: Exception
    ) {
        // silently fail
    }

    //endregion

    public companion object {

        /**
         * Get the description of a specific product
         */
        private fun getProductAccessDescription(
            productTag: String?,
            productAccessInformationProvider: ProductAccessInformationProvider
        ): Description? {
            // No access information at all yields null, which leads to the template message and no
            // action button.
            val productAccessInformation: ProductAccessInformation =
                productAccessInformationProvider.getProductAccessInformation() ?: return null
            val productDescription: Description? =
                productAccessInformation.getDescription(productTag)
            return productDescription
        }

        // Prefers the product's own message, otherwise builds one from the template
        private fun getNoAccessToIssueString(
            description: Description?,
            issue: CatalogEntry,
            userProfile: UserProfile,
            localeContext: LocaleContext
        ): String {
            // A non-null product message wins; otherwise the text comes from the template with the
            // user's name and the product name.
            return description?.message ?: getNoAccessToIssueString(
                userProfile.getUserName(),
                issue.productName,
                userProfile.getAppConfig(),
                localeContext
            )
        }

        /**
         * Also callable statically from Java.
         */
        @JvmStatic
        public fun getNoAccessToIssueString(
            accountName: String?,
            productName: String?,
            config: AppConfig?,
            localeContext: LocaleContext
        ): String {
            // Null and empty names become "", so the placeholders are removed rather than filled
            // with "null".
            var sanitizedAccountName: String = if ((accountName == null) || accountName.isEmpty()) {
                ""
            } else {
                accountName
            }
            val sanitizedProductName: String = if ((productName == null) || productName.isEmpty()) {
                ""
            } else {
                productName
            }

            val sb: String

            // A configured template gets the account name as is; the localized default gets a
            // trailing space after a non-empty name, e.g. "reader" becomes "reader ".
            if (config != null && !TextUtils.isEmpty(config.userIsSignedInNoAccessTemplate)) {
                sb = config.userIsSignedInNoAccessTemplate
            } else {
                sb = localeContext.getString(R.string.ui_no_access_to_issue)
                sanitizedAccountName = if (!sanitizedAccountName.isEmpty()) {
                    sanitizedAccountName + " "
                } else {
                    ""
                }
            }

            // Replaces every occurrence of each placeholder, ignoring case; text without
            // placeholders is returned unchanged.
            return sb
                .replace(
                    oldValue = "{{account}}",
                    newValue = sanitizedAccountName,
                    ignoreCase = true
                )
                .replace(
                    oldValue = "{{productname}}",
                    newValue = sanitizedProductName,
                    ignoreCase = true
                )
        }
    }
}
