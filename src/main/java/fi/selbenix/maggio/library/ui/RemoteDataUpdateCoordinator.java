/*
 * Callers pair each onStartedUpdatingData with one onFinishedUpdatingData; mRunningUpdates holds
 * the difference, and isUpdating reads it. Listeners hear of every event, not only the first start
 * or the last finish, so a listener can ask isUpdating whether other updates are still running.
 */
package fi.selbenix.maggio.library.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the remote data updates (app config, news feeds) running at once. Data counts as
 * updating while at least one started update has not finished; listeners hear of every start and
 * finish.
 */
public class RemoteDataUpdateCoordinator {
    public interface RemoteDataUpdateCoordinatorListener {
        void onStartedUpdatingData();

        void onFinishedUpdatingData();
    }

    private final List<RemoteDataUpdateCoordinatorListener> mListeners = new ArrayList<>();
    private int mRunningUpdates = 0;

    public void addListener(RemoteDataUpdateCoordinatorListener listener) {
        // Adding the same listener twice keeps a single entry, so it is told only once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean isUpdating() {
        return mRunningUpdates > 0;
    }

    public void onStartedUpdatingData() {
        mRunningUpdates++;
        // Iterates over a copy, so a listener may add listeners from inside its callback without a
        // concurrent modification error.
        for (RemoteDataUpdateCoordinatorListener listener : new ArrayList<>(mListeners)) {
            listener.onStartedUpdatingData();
        }
    }

    /**
     * A finish without a matching start is ignored, so the count never goes below zero.
     */
    public void onFinishedUpdatingData() {
        if (mRunningUpdates == 0) {
            return;
        }
        // Decremented before listeners are told, so isUpdating inside a callback already reflects
        // this finish. For example, two starts and then one finish leave it true.
        mRunningUpdates--;
        for (RemoteDataUpdateCoordinatorListener listener : new ArrayList<>(mListeners)) {
            listener.onFinishedUpdatingData();
        }
    }
}
