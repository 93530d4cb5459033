/*
 * Each start or resume of a session gives the shared LibraryAnalytics a new random UUID under the
 * external attribute "SessionId". Both entry points run the same update.
 */
package fi.selbenix.maggio.library.analytics;


import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AnalyticsSessionIdCoordinator {
    private final void updateAnalyticsSessionId() {
        LibraryAnalytics libraryAnalytics = LibraryAnalytics.INSTANCE;
        String uuid = UUID.randomUUID().toString();
        libraryAnalytics.addExternalAttributes(MapsKt.mapOf(new Pair<>("SessionId", uuid)));
    }

    public final void onResumeSession() {
        updateAnalyticsSessionId();
    }

    public final void onStartSession() {
        updateAnalyticsSessionId();
    }
}
