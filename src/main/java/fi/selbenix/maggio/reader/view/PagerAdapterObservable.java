/*
 * Each notify method walks the observer list from the end to the start, under the list's own lock,
 * and calls the matching PagerAdapterObserver callback. The most recently registered observer
 * therefore hears first.
 */
package fi.selbenix.maggio.reader.view;

import android.database.Observable;

/**
 * Forwards a PagerAdapter's notifications to its observers, the last registered first.
 */
public class PagerAdapterObservable extends Observable<PagerAdapterObserver> {
    public void notifyChanged() {
        synchronized (mObservers) {
            // The lock is reentrant and the walk goes backwards. If an observer unregisters itself
            // during its callback, only entries already visited shift, so no observer is skipped.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    public void notifyScrollStopsChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onScrollStopsChanged();
            }
        }
    }

    public void notifyPageWidthsChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageWidthsChanged();
            }
        }
    }

    public void notifyPageWidthChanged(int position) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageWidthChanged(position);
            }
        }
    }

    /**
     * stopIndex is passed to every observer unchanged.
     */
    public void notifyRemovedPageStopAtIndex(int stopIndex) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onRemovedPageStopAtIndex(stopIndex);
            }
        }
    }
}
