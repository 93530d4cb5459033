/*
 * Shows the downloaded issues in a grid whose first cell is a full-width header, and lets the user
 * pick issues to delete. The loader made in onCreate calls back into onIssuesLoaded, which sizes
 * the columns, gives the list to the adapter and shows or hides the empty text. The toolbar
 * callbacks switch a delete mode on and off; while it is on, clicks toggle positions in a shared
 * selection set instead of opening the issue. Progress broadcasts are received only between
 * onResume and onPause, and a layout listener that re-registers itself keeps the card view's
 * bottom margin in step with whether every item fits on screen.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class DownloadedIssuesFragment extends Fragment
                                      implements DeleteItemsToolbar.Listener, IssueViewHolderProvider,
                                                 IssueLoader.IssueLoaderListener,
                                                 DownloadedIssuesAdapter.SelectionDelegate, ScrollableFragment {
    public static final String KEY_POSITION = "position";

    public final LocaleContext mLocaleContext;

    public IssueCallbacks mCallbacks;
    public RecyclerView mGridView;
    public TextView mEmptyText;
    public LocalBroadcastManager mBroadcastManager;
    public DownloadedIssuesLoader mDownloadedIssuesLoader;
    public DownloadedIssuesAdapter mIssuesAdapter;
    public DynamicColumnsGridLayoutManager mLayoutManager;
    public DeleteItemsToolbar mDeleteItemsToolbar;
    public View mCardView;
    public boolean mInDeleteMode;
    /**
     * Built around this fragment; registered in onResume and unregistered in onPause, so it only
     * gets broadcasts while the fragment is resumed.
     */
    public final BroadcastReceiver mProgressChangeReceiver;
    /**
     * Adapter positions chosen in delete mode; deleteSelectedItems uses each one directly as an
     * index into mIssues.
     */
    public final HashSet<Integer> mSelectedPositions;
    public List<CatalogEntry> mIssues;

    public final AdManagerHolder mAdManagerHolder;
    public final AdManager mAdManager;
    /**
     * Value from the newInstance arguments, read back in onCreate; onIssueClicked passes this to
     * the callbacks, not the clicked item's position.
     */
    public int position = 0;

    {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mProgressChangeReceiver = new ProgressChangeHandler(this);
        mSelectedPositions = new HashSet<>();
        mIssues = new ArrayList<>();
        mAdManagerHolder = AdManagerHolder.INSTANCE;
        // Stays null when the holder is not configured, and deleteSelectedItems then throws before
        // deleting anything.
        mAdManager = mAdManagerHolder.isConfigured() ? mAdManagerHolder.adManager() : null;
    }

    @SuppressWarnings("unused")
    public static DownloadedIssuesFragment newInstance(int position) {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Failing at attach time lets the rest of the class call mCallbacks without checking its
        // type.
        if (!(activity instanceof IssueCallbacks)) {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }

        mCallbacks = (IssueCallbacks) activity;

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);

        // This separator becomes the adapter's header, which is why the span lookup gives position
        // 0 the full width and getIssueViewHolder starts at child 1.
        View groupSeparator = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false);
        ((TextView) groupSeparator.findViewById(R.id.m_group_separator_text)).setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));

        mIssuesAdapter = new DownloadedIssuesAdapter(getActivity(), groupSeparator, new Function3<View, CatalogEntry, Integer, Unit>() {
            @Override
            public Unit invoke(View view, CatalogEntry issue, Integer position) {
                onIssueClicked(view, issue, position);
                return null;
            }
        }, this);
        mGridView = rootView.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);

        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, for example, position 0 takes all 3 spans and each issue takes
                // 1, so the header always sits alone on its row.
                return position == 0 ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = rootView.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        // Registered before the toolbar is created, so updateCardViewForScrolling handles a null
        // toolbar.
        listenToLayoutGridViewChanges();

        mCardView = rootView.findViewById(R.id.m_card_view_wrapper);
        mDeleteItemsToolbar = new DeleteItemsToolbar(
                rootView.findViewById(R.id.m_delete_items_toolbar),
                rootView.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                rootView.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues),
                this
        );

        // The loader exists here because the fragment calls onCreate before onCreateView.
        mDownloadedIssuesLoader.refresh();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(KEY_POSITION);
        }

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        mDownloadedIssuesLoader = new DownloadedIssuesLoader();
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());

        // The loader is resumed before refresh, so the reload is not asked for while it is still
        // paused.
        mDownloadedIssuesLoader.resume();
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();
        super.onPause();
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public boolean viewContainsItems() {
        return mIssuesAdapter.getItemCount() != 0;
    }

    @Override
    public IssueViewHolder getIssueViewHolder(UUID id) {
        int count = mGridView.getChildCount();
        // Index 0 is skipped. Only attached children are searched, so an issue that is scrolled
        // off screen returns null.
        for (int i = 1; i < count; i++) {
            View issueView = mGridView.getChildAt(i);
            IssueViewHolder issueViewHolder = (IssueViewHolder) mGridView.getChildViewHolder(issueView);
            if (issueViewHolder != null && id.equals(issueViewHolder.getIssueId())) {
                return issueViewHolder;
            }
        }

        return null;
    }

    @Override
    public void onIssuesLoaded(IssueLoader loader, List<CatalogEntry> issues) {
        // The column width is set from the new list before the adapter gets it, so the rebind
        // already uses the new width.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));
        mIssuesAdapter.setIssues(issues);
        mIssues = issues;

        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    private boolean itemViewIsFullyVisibleInGridView(final View view) {
        Rect r = new Rect();
        mGridView.getDrawingRect(r);

        float viewStart = view.getY();
        float viewEnd = viewStart + view.getHeight();

        // The comparisons are strict, so a view that exactly touches the top or bottom edge counts
        // as not fully visible.
        return (r.top < viewStart && r.bottom > viewEnd);
    }

    private void listenToLayoutGridViewChanges() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCardViewForScrolling();
                // setLayoutParams in updateCardViewForScrolling asks for a new layout. Removing
                // the listener and adding it back on a later message stops that layout from
                // calling this method again at once.
                restartLayoutListenerWithDelay(this);
            }
        });
    }

    private void updateCardViewForScrolling() {
        boolean allItemsAreVisible = false;

        if (mIssuesAdapter.getItemCount() != 0) {
            View firstView = mGridView.getChildAt(0);
            // A child index is looked up by adapter count. With 10 items but only 6 attached
            // children, getChildAt(9) is null, so allItemsAreVisible stays false.
            View lastView = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);

            if (firstView != null && lastView != null) {
                boolean itemIsFullyVisibleInGridView = itemViewIsFullyVisibleInGridView(firstView) &&
                        itemViewIsFullyVisibleInGridView(lastView);

                if (itemIsFullyVisibleInGridView) {
                    allItemsAreVisible = true;
                }
            }
        } else {
            // An empty adapter counts as all visible, so the margin falls back to the top margin.
            allItemsAreVisible = true;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCardView.getLayoutParams();

        int bottomMargin;

        // When items overflow, the bottom margin equals the toolbar height. When everything fits,
        // it mirrors the top margin.
        if (!allItemsAreVisible) {
            if (mDeleteItemsToolbar != null) {
                bottomMargin = mDeleteItemsToolbar.getHeight();
            } else {
                bottomMargin = 0;
            }
        } else {
            bottomMargin = params.topMargin;
        }

        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        mCardView.setLayoutParams(params);
    }

    private void restartLayoutListenerWithDelay(final ViewTreeObserver.OnGlobalLayoutListener listener) {
        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);

        // Re-register the listener after the current layout pass
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listenToLayoutGridViewChanges();
            }
        }, 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Leaving view closes the toolbar. updateViews runs in both cases and returns early if
        // onCreateView has not built the toolbar yet.
        if (isVisibleToUser == false) {
            if (mDeleteItemsToolbar != null) {
                mDeleteItemsToolbar.close();
            }
        }

        updateViews();
    }

    private void onIssueClicked(View view, CatalogEntry issue, int position) {
        if (mInDeleteMode) {
            // Each click in delete mode flips one position in or out of the set.
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }

            updateViews();
        } else {
            // Outside delete mode the click opens the issue through the activity's callbacks.
            mCallbacks.onIssueSelected(issue, view, this.position);
        }
    }

    @Override
    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    @Override
    public void onItemDeletionModeActivated() {
        mInDeleteMode = true;
        // A new delete session always starts with nothing selected.
        mSelectedPositions.clear();
    }

    @Override
    public void onSelectButton() {
        // Works as a toggle: an empty set selects all and any selection clears everything. If the
        // adapter reports 5 items, count is 4 and positions 0 to 3 are added.
        if (mSelectedPositions.isEmpty()) {
            // Select all
            int count = mIssuesAdapter.getItemCount() - 1; // Exclude header view
            for (int i = 0; i < count; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            // Deselect all
            mSelectedPositions.clear();
        }

        updateViews();
    }

    @Override
    public void onDeleteButton() {
        deleteSelectedItems();
    }

    @Override
    public void onDone() {
        mInDeleteMode = false;
        // Leaving delete mode drops the selection, so isSelected is false for every cell on the
        // rebind.
        mSelectedPositions.clear();

        updateViews();
    }

    private void updateViews() {
        if (mDeleteItemsToolbar == null) {
            return;
        }

        // The toolbar gets whether anything is selected. notifyDataSetChanged makes every cell ask
        // isSelected again.
        mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());
        mIssuesAdapter.notifyDataSetChanged();
    }

    private void deleteSelectedItems() {
        // Checked before the loops, so a missing ad manager deletes nothing rather than only part
        // of the selection.
        if (mAdManager == null) {
            throw new IllegalStateException("Ad manager is null");
        }

        // Every entry is read from mIssues first, so all lookups finish before any delete call
        // starts. A position outside mIssues makes get throw here.
        ArrayList<CatalogEntry> itemsToBeDeleted = new ArrayList<>();
        for (Integer position : mSelectedPositions) {
            itemsToBeDeleted.add(mIssues.get(position));
        }

        for (CatalogEntry issue : itemsToBeDeleted) {
            IssueDownloader.INSTANCE.deleteIssue(issue.getUuid());
            // One analytics event is written per deleted issue.
            LibraryAnalytics.INSTANCE.write(Event.create("Did delete issue dir").withAttribute("All", 0));
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(getActivity(), issue.getGuid(), mAdManager, null);
        }
    }

    @Override
    public void resetScroll() {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }
}
