/*
 * Holds one process-wide pinning switch that createAppdataHttpClient reads when clients are built,
 * so changing it affects only clients built afterwards.
 */
package fi.selbenix.common.urldownload;

/**
 * Container to hold settings common to all URLDownloadQueue instances.
 */
public enum UrlDownloadQueueSettings {
    INSTANCE;

    public boolean mCertificatePinningDisabled = false;

    UrlDownloadQueueSettings() {}

    public boolean isCertificatePinningDisabled() {
        return mCertificatePinningDisabled;
    }

    public void setCertificatePinningDisabled(boolean certificatePinningDisabled) {
        mCertificatePinningDisabled = certificatePinningDisabled;
    }
}
