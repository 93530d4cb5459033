/*
 * Abstract source of pages for a pager. Subclasses supply the page count, the page widths and a
 * list of stop points with their offsets, and they create and destroy the item for each position.
 * Change notifications go to one PagerAdapterObservable that observers join through
 * registerObserver. Each ViewGroup overload casts its argument and calls the matching View
 * overload, so a subclass only needs to override the View version for both to work.
 * instantiateItem and destroyItem throw unless a subclass overrides them.
 */
package fi.selbenix.maggio.reader.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    /**
     * Two negative markers, distinct from any valid position, that getItemPosition can return. The
     * default implementation returns POSITION_UNCHANGED for every object.
     */
    public static final int POSITION_NONE = -2;
    public static final int POSITION_UNCHANGED = -1;
    /**
     * Shared by all notify methods and by observer registration, so observers registered here
     * receive every notification sent from this adapter.
     */
    public PagerAdapterObservable mObservable = new PagerAdapterObservable();

    /**
     * Throws UnsupportedOperationException when neither this method nor the ViewGroup overload
     * that calls it is overridden.
     */
    public void destroyItem(View view, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void finishUpdate(View view) {
    }

    public abstract int getPageCount();

    public abstract int getPageStopCount();

    /**
     * Index stopIndex is a page stop index in the range of getPageStopCount.
     */
    public abstract int getPageStopPointOffset(int stopIndex);

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public abstract int getPageWidth(int position);

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public Object instantiateItem(View view, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void setPrimaryItem(View view, int position, Object object) {
    }

    public void startUpdate(View view) {
    }

    public void registerObserver(PagerAdapterObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(PagerAdapterObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public void notifyScrollStopsChanged() {
        mObservable.notifyScrollStopsChanged();
    }

    public void notifyPageWidthsChanged() {
        mObservable.notifyPageWidthsChanged();
    }

    public void notifyPageWidthChanged(int position) {
        mObservable.notifyPageWidthChanged(position);
    }

    /**
     * Passes only the index of the stop that was removed, so observers can adjust that one stop
     * instead of reloading every stop.
     */
    public void notifyRemovedPageStopAtIndex(int stopIndex) {
        mObservable.notifyRemovedPageStopAtIndex(stopIndex);
    }

    public void finishUpdate(ViewGroup viewGroup) {
        finishUpdate((View) viewGroup);
    }

    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        destroyItem((View) viewGroup, position, object);
    }

    public void setPrimaryItem(ViewGroup viewGroup, int position, Object object) {
        setPrimaryItem((View) viewGroup, position, object);
    }

    public void startUpdate(ViewGroup viewGroup) {
        startUpdate((View) viewGroup);
    }

    /**
     * Casts and then calls the View overload, which throws unless a subclass has overridden one of
     * the two.
     */
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        return instantiateItem((View) viewGroup, position);
    }
}
