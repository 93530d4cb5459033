/*
 * Turns PurchaseManager callbacks into UI events for a purchase screen. The constructor seeds the
 * button list with an optional sign-in button and a restore button. Single and subscription
 * product lists then arrive separately, and two updating flags track them. Only after both have
 * finished does the screen get its layout, with product buttons appended after the fixed ones. A
 * product-retrieval failure sets a flag that suppresses the layout. Busy notifications bracket
 * product updates, restores and purchase starts.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.List;

public class ViewModel implements PurchaseManager.Events {
    public enum FailureReason {
        PURCHASE,
        RESTORE,
        PRODUCT_INFO_RETRIEVAL
    }
    public interface Events {
        public void onAlert(FailureReason reason, String message);
        public void onBusy(boolean busy);
        public void onFatalError(FailureReason reason, String message);
        public void onInitialLayout(String title, String issueDrescription, String purchaseDescription, List<ButtonViewModel> buttons);
        public void onNonFatalError(FailureReason reason, String message);
        public void onPurchase(String dist);
        public void onRestore(String dist);
    }

    public final Events mEvents;
    public final StringProvider mStringProvider;
    /**
     * Stays null until single products arrive; postInitialLayout skips a null list, so a finished
     * update with no product buttons still lays out.
     */
    public List<ButtonViewModel> mSingleButtons;
    public List<ButtonViewModel> mSubscriptionButtons;
    /**
     * This same list instance is what onInitialLayout receives, so it holds fixed buttons first
     * and product buttons after.
     */
    public final List<ButtonViewModel> mButtons = new ArrayList<>();
    public final boolean mDisplayLogin;
    public boolean mSingleProductUpdating;
    public boolean mSubscriptionProductsUpdating;
    /**
     * Set by either product-failure callback, and nothing in this class clears it, so once set,
     * checkUpdatingState never posts a layout.
     */
    public boolean mFatalErrorDuringUpdate;

    public ViewModel(StringProvider stringProvider, boolean displayLoginButton, Events events) {
        mStringProvider = stringProvider;
        mEvents = events;
        mDisplayLogin = displayLoginButton;

        // Runs before any product callback can arrive, which keeps sign-in and restore ahead of
        // every product button.
        createInitialButtons(stringProvider, displayLoginButton);
    }

    /**
     * Posts only when neither update is pending. For example, if singles arrive while
     * subscriptions are still updating, nothing happens until the subscription callback clears its
     * flag and calls this again.
     */
    private void checkUpdatingState() {
        if (mFatalErrorDuringUpdate) {
            return;
        }

        if (!mSingleProductUpdating && !mSubscriptionProductsUpdating) {
            postInitialLayout();
        }
    }

    private void createInitialButtons(StringProvider stringProvider, boolean displayLoginButton) {
        if (displayLoginButton) {
            mButtons.add(new ButtonViewModel(stringProvider.getSignInButtonTitle(),
                                             null,
                                             ButtonViewModel.TYPE_SIGN_IN));
        }

        mButtons.add(new ButtonViewModel(stringProvider.getRestoreButtonTitle(),
                                         null,
                                         ButtonViewModel.TYPE_RESTORE));
    }

    /**
     * Appends to mButtons on every call, then clears the busy state that the updating callbacks
     * raised.
     */
    private void postInitialLayout() {
        if (mSingleButtons != null) {
            mButtons.addAll(mSingleButtons);
        }
        if (mSubscriptionButtons != null) {
            mButtons.addAll(mSubscriptionButtons);
        }
        mEvents.onInitialLayout(mStringProvider.getTitle(),
                               mStringProvider.getIssueDrescription(),
                               mStringProvider.getPurchasesDescription(),
                               mButtons);
        mEvents.onBusy(false);
    }

    @Override
    public void onDistRestore(String dist) {
        mEvents.onBusy(false);
        mEvents.onRestore(dist);
    }

    @Override
    public void onDistRestoreFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(FailureReason.RESTORE, mStringProvider.getRestoreFailed());
    }

    @Override
    public void onDistRestoreStarted() {
        mEvents.onBusy(true);
    }

    @Override
    public void onPurchaseProcessedForDist(String dist) {
        mEvents.onPurchase(dist);
    }

    @Override
    public void onPurchaseProcessingFailed() {
        mEvents.onNonFatalError(FailureReason.PURCHASE, mStringProvider.getPurchaseProcessingFailed());
    }

    @Override
    public void onPurchaseStarted() {
        mEvents.onBusy(false);
    }

    @Override
    public void onSingleProductsFailed() {
        // Clearing this flag alone does not trigger a layout; the fatal flag set next blocks
        // checkUpdatingState regardless.
        mSingleProductUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
    }

    @Override
    public void onSingleProductsReceived(List<InAppBillingProduct> singleProducts) {
        mSingleButtons = new ArrayList<>();

        // An empty list is tolerated only when a sign-in button is shown: the user gets a
        // non-fatal error and the layout still follows. Otherwise it is escalated to the fatal
        // failure path, which blocks the layout.
        if (singleProducts.size() > 0) {
            for (InAppBillingProduct product: singleProducts) {
                ButtonViewModel button = new ButtonViewModel(mStringProvider.getSinglePurchaseButtonTitle(product),
                                                             product,
                                                             ButtonViewModel.TYPE_SINGLE);
                mSingleButtons.add(button);
            }
        } else {
            if (mDisplayLogin) {
                mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
            } else {
                onSingleProductsFailed();
            }
        }
        // Cleared after the buttons are built, so the layout check sees the finished list.
        mSingleProductUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSingleProductsUpdating() {
        mSingleProductUpdating = true;
        // Busy is raised only by whichever update starts first, so a second start does not send a
        // duplicate onBusy(true).
        if (!mSubscriptionProductsUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onStartPurchase(InAppBillingProduct product) {
        mEvents.onBusy(true);
    }

    @Override
    public void onStartPurchaseFailed() {
        mEvents.onBusy(false);
        mEvents.onAlert(FailureReason.PURCHASE, mStringProvider.getStartPurchaseFailed());
    }

    @Override
    public void onSubscriptionProducts(ArrayList<InAppBillingProduct> subscriptionProducts) {
        mSubscriptionButtons = new ArrayList<>();

        // Mirrors the single-product handling: empty results are non-fatal only while the sign-in
        // button is displayed.
        if (subscriptionProducts.size() > 0) {
            for (InAppBillingProduct p: subscriptionProducts) {
                String title = mStringProvider.getSubscriptionProductButtonTitle(p);
                ButtonViewModel button = new ButtonViewModel(title,
                                                             p,
                                                             ButtonViewModel.TYPE_SUBSCRIPTION);
                mSubscriptionButtons.add(button);
            }
        } else {
            if (mDisplayLogin) {
                mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
            } else {
                onSubscriptionProductsFailed();
            }
        }
        // Like the single-product path, this flag is cleared last, so checkUpdatingState runs with
        // the subscription buttons already stored.
        mSubscriptionProductsUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSubscriptionProductsFailed() {
        mSubscriptionProductsUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
    }

    @Override
    public void onSubscriptionProductsUpdating() {
        mSubscriptionProductsUpdating = true;
        if (!mSingleProductUpdating) {
            mEvents.onBusy(true);
        }
    }

    /**
     * The following callbacks need no screen update here and are left empty.
     */
    @Override
    public void onPurchaseCanceled() {
    }

    @Override
    public void onConsumePurchaseStarted() {
    }

    @Override
    public void onConsumePurchaseCompleted(boolean successful) {
    }

    @Override
    public void onPurchaseFailed() {
    }

    @Override
    public void onPurchaseCompleted(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
    }

    @Override
    public void onRestoreStarted() {
    }

    @Override
    public void onRestoreCompleted(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
    }

    @Override
    public void onRestoreFailed() {
    }
}
