/*
 * Singleton that exposes a static, insertion-ordered map of purchase flow injection contexts keyed
 * by string. getContexts returns that shared map itself, so changes are seen by every caller.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InjectionContextProvider {
    public static final InjectionContextProvider INSTANCE = new InjectionContextProvider();

    public static final Map<String, PurchaseFlowViewPresenter.InjectionContext> contexts = new LinkedHashMap<>();

    public final Map<String, PurchaseFlowViewPresenter.InjectionContext> getContexts() {
        return contexts;
    }
}
