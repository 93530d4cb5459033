/*
 * Calls run flow through nested callbacks: initialize, then on success updateFeed, then
 * listAndDownload, which picks the first free edition and downloads it. After a successful
 * download, two nested disk-usage queries feed host.downloaded. A failed initialize ends the flow
 * after host.initialized(false). downloadStarted is the only state shared between callbacks; it
 * keeps repeated list callbacks from starting a second download.
 */
package fi.selbenix.editions;

import android.app.Application;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import fi.selbenix.common.shared.TokenProvider;
import kotlin.Unit;

/**
 * What a host app does with the Editions API, and no more: it creates {@link Editions} with its app
 * id and a token provider, initializes it (Editions fetches the app config of that app id from
 * UrlProvider.appconfigUrl), updates the feed and lists the editions it provides, downloads the
 * first free one and reads the disk use of the downloaded editions. Each step reports to {@link Host};
 * the callbacks come on the main thread. StartEditionsTest runs it against the stand-in content
 * server.
 */
public class EditionsHostExample {

    /** What the host app hears of each step. */
    public interface Host {
        void initialized(boolean success);

        void editionsListed(List<UUID> editions);

        void downloadFailed(UUID edition, Exception error);

        void downloaded(UUID edition, long editionBytes, long allEditionsBytes);
    }

    public final Editions editions;
    private final Host host;
    /**
     * Set when the first free edition is found; once true, later list callbacks only report the
     * list.
     */
    private boolean downloadStarted;

    public EditionsHostExample(Application application, String appId, TokenProvider tokens, Host host) {
        this.editions = new Editions(appId, tokens, null, application, new EditionsConfiguration(1.0f));
        this.host = host;
    }

    public void run() {
        editions.initialize(success -> {
            host.initialized(success);
            if (success) {
                // The updated flag is ignored: the editions are listed whatever the update
                // reported.
                editions.updateFeed(updated -> {
                    listAndDownload();
                    return Unit.INSTANCE;
                });
            }
            return Unit.INSTANCE;
        });
    }

    private void listAndDownload() {
        editions.getEditionProvider().allEditions(ids -> {
            host.editionsListed(Arrays.asList(ids));
            // The feed's completion comes again on each later catalog update (a download's too).
            for (UUID id : downloadStarted ? new UUID[0] : ids) {
                EditionDisplayInfo info = editions.getEditionDisplayInfoProvider().displayInfoForEdition(id);
                // Editions with no display info are skipped, and the break stops at the first free
                // one.
                if (info != null && info.isAvailableFree()) {
                    downloadStarted = true;
                    download(id);
                    break;
                }
            }
            return Unit.INSTANCE;
        });
    }

    private void download(UUID edition) {
        editions.getEditionPresenter().downloadEdition(edition, new DownloadProgressListener() {
            // Start and progress callbacks are empty; only the outcome reaches Host.
            @Override
            public void editionWillStartDownload(UUID editionId) {
            }

            @Override
            public void editionDownloadProgress(UUID editionId, float progress, boolean isPrepared,
                                                long bytesReceived, long bytesTotal) {
            }

            @Override
            public void editionDidDownload(UUID editionId) {
                EditionsDiskUsageProvider disk = editions.getEditionsDiskUsageProvider();
                // The total is asked for only after the edition's own size arrives, so
                // host.downloaded gets both numbers in one call.
                disk.diskUsageByDownloadedEdition(editionId, editionBytes -> {
                    disk.totalDiskUsageByDownloadedEditionsInBytes(allBytes -> {
                        host.downloaded(editionId, editionBytes, allBytes);
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                });
            }

            @Override
            public void editionDidFailDownload(UUID editionId, Exception exception) {
                host.downloadFailed(editionId, exception);
            }

            @Override
            public void editionDidFailWithNoEntitlements(UUID editionId) {
                // A missing entitlement is reported through the same failure path as an error,
                // with an exception built here.
                host.downloadFailed(editionId, new Exception("no entitlement to " + editionId));
            }
        });
    }
}
