/*
 * An immutable ITab value: the id, the local title-and-icon info and the fragment are fixed at
 * construction and returned unchanged, and the same fragment instance comes back on every call.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fi.selbenix.common.ui.tabbar.ITab;

/**
 * A tab of the library's bottom bar. Its title and icon come from the app config, so the tab has
 * no resource identifiers: identifierInfo is null and the tab bar uses localInfo.
 */
final class LibraryTab implements ITab {
    /**
     * LibraryViewController selects the bottom bar item by this id, so each tab on one bar needs
     * its own id.
     */
    private final int mId;
    private final LocalInfo mLocalInfo;
    private final Fragment mFragment;

    LibraryTab(int id, @NonNull LocalInfo localInfo, @NonNull Fragment fragment) {
        mId = id;
        mLocalInfo = localInfo;
        mFragment = fragment;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public IdentifierInfo getIdentifierInfo() {
        return null;
    }

    @NonNull
    @Override
    public LocalInfo getLocalInfo() {
        return mLocalInfo;
    }

    @NonNull
    @Override
    public Fragment fragment() {
        return mFragment;
    }
}
