/*
 * Keeps one process-wide DistDownloadInfoProvider in a static field. The INSTANCE getter and
 * setter read and write that same static, so every caller sees the last value set, and null before
 * any set.
 */
package fi.selbenix.editions.internal.entitlements;

public final class DistDownloadInfoProviderHolder {

    public static final DistDownloadInfoProviderHolder INSTANCE = new DistDownloadInfoProviderHolder();

    public static DistDownloadInfoProvider downloadInfoProvider;

    public final DistDownloadInfoProvider getDownloadInfoProvider() {
        return downloadInfoProvider;
    }

    public final void setDownloadInfoProvider(DistDownloadInfoProvider downloadInfoProvider) {
        DistDownloadInfoProviderHolder.downloadInfoProvider = downloadInfoProvider;
    }
}
