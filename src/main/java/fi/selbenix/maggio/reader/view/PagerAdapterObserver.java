/*
 * These are the callbacks PagerAdapterObservable sends: a general change, changed scroll stops,
 * all page widths, one page's width, and a removed stop.
 */
package fi.selbenix.maggio.reader.view;

/**
 * Hears of changes in a PagerAdapter's pages and scroll stops.
 */
public interface PagerAdapterObserver {
    void onChanged();
    void onScrollStopsChanged();
    void onPageWidthsChanged();
    void onPageWidthChanged(int position);
    void onRemovedPageStopAtIndex(int stopIndex);
}
