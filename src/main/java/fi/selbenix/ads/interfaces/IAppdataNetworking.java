/*
 * Abstract base combining URL download creation, a download queue and network metrics, plus a
 * switch for sending network analytics and access to an event store plugin.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.NetworkMetrics;
import fi.selbenix.common.interfaces.UrlDownloadFactory;

public abstract class IAppdataNetworking implements UrlDownloadFactory, IUrlDownloadQueue, NetworkMetrics {

    public abstract void setSendNetworkAnalytics(boolean sendNetworkAnalytics);

    /**
     * Get event store plugin.
     */
    public abstract EventStorePlugin getEventStorePlugin();
}
