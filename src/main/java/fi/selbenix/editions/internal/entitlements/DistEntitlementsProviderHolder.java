package fi.selbenix.editions.internal.entitlements;

/**
 * Keeps one process-wide DistEntitlementsProvider in a static field. The INSTANCE getter and
 * setter both act on that shared static, so the provider stays null until set and is replaced by
 * each later set.
 */
public final class DistEntitlementsProviderHolder {

    public static final DistEntitlementsProviderHolder INSTANCE = new DistEntitlementsProviderHolder();

    public static DistEntitlementsProvider distEntitlementsProvider;

    public final DistEntitlementsProvider getDistEntitlementsProvider() {
        return distEntitlementsProvider;
    }

    public final void setDistEntitlementsProvider(DistEntitlementsProvider distEntitlementsProvider) {
        DistEntitlementsProviderHolder.distEntitlementsProvider = distEntitlementsProvider;
    }

}
