/*
 * Keeps one process-wide AdViewProviderRegistry, created once in a static initializer and
 * reachable through the static field or through INSTANCE's getter.
 */
package fi.selbenix.maggio.library.ads;

public final class AdViewProviderRegistryHolder {
    public static final AdViewProviderRegistryHolder INSTANCE = new AdViewProviderRegistryHolder();

    public static final AdViewProviderRegistry adViewProviderRegistry;

    static {
        adViewProviderRegistry = new AdViewProviderRegistry();
    }

    public final AdViewProviderRegistry getAdViewProviderRegistry() {
        return adViewProviderRegistry;
    }
}
