/*
 * Keeps one live fragment per pager position in a list indexed by position. instantiateItem
 * creates the fragment through getItem the first time a position is asked for, and destroyItem
 * clears that slot. Both calls add their changes to one shared transaction, which either call
 * opens on first need. finishUpdate commits that transaction synchronously, allowing state loss.
 * Fragments are therefore attached or detached only when the pager calls finishUpdate after a
 * batch of instantiate and destroy calls.
 */
package fi.selbenix.maggio.reader.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * A PagerAdapter whose pages are fragments, added to the pager's container when a page is
 * instantiated and removed when it is destroyed. Changes are committed at the end of each pager
 * update.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    public final FragmentManager mFragmentManager;
    public final ArrayList<Fragment> mFragments = new ArrayList<>();
    public FragmentTransaction mCurTransaction;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Creates the fragment of a page.
     */
    public abstract Fragment getItem(int position);

    /**
     * The live fragment of a page, or null.
     */
    public Fragment getFragment(int position) {
        // A position past the end of the list has never been instantiated and gives null, the same
        // as a slot cleared by destroyItem.
        return position < mFragments.size() ? mFragments.get(position) : null;
    }

    /**
     * One past the highest page position that has had a fragment.
     */
    public int getFragmentCount() {
        return mFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getFragment(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        // Pads the list with nulls so a position beyond its end can be set. For example, with size
        // 2 and position 4, slots 2 and 3 become null and slot 4 holds the new fragment.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The add is only queued here; the fragment reaches the container when finishUpdate
        // commits.
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page view to its fragment by identity with the fragment's root view, so a
        // fragment whose view is not created yet matches no view.
        return ((Fragment) object).getView() == view;
    }
}
