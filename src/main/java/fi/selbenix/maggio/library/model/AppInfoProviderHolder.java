/*
 * Keeps one AppInfoProvider in a static field, read and replaced through the singleton INSTANCE;
 * it is null until set.
 */
package fi.selbenix.maggio.library.model;

public final class AppInfoProviderHolder {
    
    public static AppInfoProvider appInfoProvider;
    public static final AppInfoProviderHolder INSTANCE = new AppInfoProviderHolder();

    public final AppInfoProvider getAppInfoProvider() {
        return appInfoProvider;
    }

    public final void setAppInfoProvider(AppInfoProvider appInfoProvider) {
        AppInfoProviderHolder.appInfoProvider = appInfoProvider;
    }
}
