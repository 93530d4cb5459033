/*
 * A no-argument callback that tells an optional WelcomeViewPresenter about restored purchases and
 * then removes itself from the PaywallIapContext. Both values are captured in the constructor and
 * read only in invoke.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class _$$Lambda$LibraryActivity$Pi6a0i9ulzE3mNDXpSCJwKpbgiA implements Function0 {
    public final /* synthetic */ WelcomeViewPresenter f$0;
    public final /* synthetic */ PaywallIapContext f$1;

    public /* synthetic */ _$$Lambda$LibraryActivity$Pi6a0i9ulzE3mNDXpSCJwKpbgiA(WelcomeViewPresenter welcomeViewPresenter, PaywallIapContext paywallIapContext) {
        this.f$0 = welcomeViewPresenter;
        this.f$1 = paywallIapContext;
    }

    public final Object invoke() {
        // The body of the restored-subscription callback that LibraryActivity.onCreate sets.
        if (this.f$0 != null) {
            this.f$0.notifyOnRestoredPurchases();
        }
        // Runs even when the presenter is null, so the registration is always cleared; f$1 itself
        // must be non-null.
        this.f$1.setRestoredActiveSubscriptionCallback(null);
        return null;
    }
}
