/*
 * Global holder for one paywall presenter, which stays null until something sets it.
 */
package fi.selbenix.maggio.library.paywall;

public final class PaywallViewPresenterHolder {
    public static final PaywallViewPresenterHolder INSTANCE = new PaywallViewPresenterHolder();

    /**
     * Static, so every holder instance, INSTANCE included, reads and writes this same presenter.
     */
    public static PaywallViewPresenter paywallViewPresenter;

    public final PaywallViewPresenter getPaywallViewPresenter() {
        return paywallViewPresenter;
    }

    public final void setPaywallViewPresenter(PaywallViewPresenter paywallViewPresenter) {
        PaywallViewPresenterHolder.paywallViewPresenter = paywallViewPresenter;
    }
}
