/*
 * Shows an issue's spreads as a scrollable grid of thumbnails, leaving out slot-ad spreads, and
 * passes taps and visible pages on to other objects. onCreate resolves the issue from Maggio using
 * the identifier in the arguments, builds the list of viewable spreads and picks the spread to
 * start on. onCreateView then builds the toolbar and a GridView whose adapter draws one SpreadView
 * per viewable spread. Whenever the grid settles, after scrolling or after its first layout, the
 * visible page indexes go to the shared RuleEngine and the first visible page is written back into
 * the arguments. Taps on pages and on the table-of-contents button go to the Listener set by
 * setListener.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment {
    /**
     * Argument key for the page index to open at; onCreate reads it and visibleSpreadsChanged
     * rewrites it, so a later onCreate with the same arguments starts from the last settled
     * position.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";
    public BookmarksGateway mBookmarksGateway;

    public GridView mGridView;
    public IssueViewModel mIssue;
    /**
     * Spreads of mIssue in issue order with slot-ad spreads removed; adapter positions index into
     * this list, not into the issue.
     */
    public List<SpreadViewModel> mViewableSpreads;
    /**
     * The spread to scroll to on creation; after that, the first visible spread each time the grid
     * settles.
     */
    public SpreadViewModel mCurrentSpread;
    /**
     * The spread chosen in onCreate; the thumbnail with its issue index stays drawn as selected
     * even after scrolling moves mCurrentSpread.
     */
    public SpreadViewModel mInitialSpread;
    public int mSelectionColor;
    public Orientation mOrientation;
    /**
     * Cell size for the current orientation, set by updateOrientation; getView reads it, so
     * updateOrientation must run before the adapter is used.
     */
    public Size mItemSize;
    public Listener mListener;
    public RuleEngine mRuleEngine;
    public int mGetViewCount;

    /**
     * True only when an activity is attached and it is finishing; with no activity attached this
     * returns false.
     */
    private boolean isActivityFinishing() {
        return (getActivity() != null && getActivity().isFinishing());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is set up while the activity is finishing; onCreateView checks the same
        // condition and returns no view, because the fields it reads stay null.
        if (isActivityFinishing()) {
            return;
        }

        String issueIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        if (getArguments().containsKey("MaggioSpreadSelectionColor")) {
            mSelectionColor = getArguments().getInt("MaggioSpreadSelectionColor");
        }

        // Without presentation info there is no issue to show, so the whole activity is closed,
        // not just this fragment.
        Maggio.IssuePresentationInfo issuePresentationInfo = Maggio.getInstance().getPresentationInfo(issueIdentifier);
        if (issuePresentationInfo == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = issuePresentationInfo.getIssue();

        mViewableSpreads = new ArrayList<>();
        for (SpreadViewModel spread : mIssue.getSpreads()) {
            if (!spread.isSlotAdSpread()) {
                mViewableSpreads.add(spread);
            }
        }

        // Walk back from the current page to the nearest spread that has no ads
        int currentPageIndex = getArguments().getInt(KEY_PAGE_INDEX);
        // A two-page spread is visited once for each of its pages. If no ad-free spread is found,
        // the loop ends with the spread of page 0. Example: starting at page 5, whose spread holds
        // an ad, it checks page 4, then 3, and stops at the first whose spread has no ad ID on its
        // first or last page.
        for (int index = currentPageIndex; index >= 0; index--) {
            mCurrentSpread = mIssue.getPage(index).getSpread();
            mInitialSpread = mCurrentSpread;
            PageViewModel leftSpread = mCurrentSpread.getFirstPage();
            PageViewModel rightSpread = mCurrentSpread.getLastPage();
            if (leftSpread.getAdID() == null && rightSpread.getAdID() == null) {
                break;
            }
        }

        // Kept for onStart and visibleSpreadsChanged, which push the view mode and the visible
        // pages into it.
        mRuleEngine = Maggio.getInstance().getRuleEngine();
    }

    @Override
    public void onStart() {
        super.onStart();
        // mRuleEngine is still null when onCreate returned early.
        if (mRuleEngine != null) {
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isActivityFinishing()) {
            return null;
        }
        // Computes mItemSize before the adapter asks for any cell.
        updateOrientation();

        View view = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);

        TextView toolbarTitle = view.findViewById(R.id.thumbnail_grid_toolbar_title);

        toolbarTitle.setText(mIssue.getTitle());

        ImageButton toolbarTOCButton = view.findViewById(R.id.thumbnail_grid_toc_button);
        toolbarTOCButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onToggleToc(view);
                }
            }
        });

        // The TOC button is hidden when the issue has no articles for a table of contents.
        if (mIssue.getArticlesForToc().isEmpty()) {
            toolbarTOCButton.setVisibility(View.GONE);
        }

        mGridView = view.findViewById(R.id.thumbnail_grid_view);

        // The column count is the portrait constant in both orientations; only the cell size from
        // updateOrientation changes.
        mGridView.setNumColumns(Issue.GRID_PORTRAIT_COLUMNS);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(Issue.GRID_CELL_SPACING);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mGridView.setBackgroundColor(0x88FF0088);
        } else {
            mGridView.setBackgroundColor(0xff000000);
        }

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mViewableSpreads.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mViewableSpreads.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SpreadViewModel spread = mViewableSpreads.get(position);

                // A new SpreadView is built for each position; convertView is not reused.
                SpreadView spreadView = new SpreadView(getActivity(), 1, mSelectionColor, mBookmarksGateway, null, false);

                spreadView.setLayoutParams(new AbsListView.LayoutParams((int) mItemSize.width, (int) mItemSize.height));

                Orientation orientation = getOrientation();
                // Spreads marked for landscape thumbnails are drawn in landscape whatever the
                // device orientation.
                if (spread.getShouldUseLandscapeLayoutForThumbnails()) {
                    orientation = Orientation.LANDSCAPE;
                }

                spreadView.setForceOnePageLayout(false);
                spreadView.set(spread, orientation, false);

                for (PageView pageView : spreadView.getPageViews()) {
                    // Each page gets its own click handler, so a tap on either half of a two-page
                    // spread reports that exact page.
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View pageView) {
                            Log.info("Tapped on pageView " + pageView);
                            if (pageView instanceof PageView && mListener != null) {
                                PageView pv = (PageView) pageView;
                                mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, pv.getPage());
                            }
                        }
                    });
                }
                // Selection follows mInitialSpread, compared by issue index, not the scrolled-to
                // mCurrentSpread.
                spreadView.setSelected(spread.getIndexInIssue() == mInitialSpread.getIndexInIssue());

                return spreadView;
            }
        };
        mGridView.setAdapter(adapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Visible pages are reported only when scrolling stops, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    visibleSpreadsChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reports the visible pages once, after the first layout, when the visible
                // positions are known; the listener then removes itself, so later changes come
                // only through the scroll listener.
                visibleSpreadsChanged();
                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        if (mCurrentSpread != null) {
            // indexOf gives -1 when mCurrentSpread was filtered out as a slot-ad spread, and the
            // grid then keeps its default position.
            int index = mViewableSpreads.indexOf(mCurrentSpread);
            if (index != -1) {
                // In touch mode the grid jumps straight to the spread; otherwise it scrolls with a
                // duration of 0, leaving GRID_CELL_SPACING pixels above the spread.
                if (mGridView.isInTouchMode()) {
                    mGridView.setSelection(index);
                } else {
                    mGridView.smoothScrollToPositionFromTop(index, Issue.GRID_CELL_SPACING, 0);
                }
            }
        }

        return view;
    }


    /**
     * Collects the issue index of every page in the visible spreads, sends them to the rule
     * engine, and stores the first visible spread and its first page index. An out-of-range
     * position or an inverted range returns with no change, which covers the -1 last position of a
     * grid with no children. Example: visible positions 2 to 3 holding pages 4–5 and 6–7 give {4,
     * 5, 6, 7}, and 4 is stored under KEY_PAGE_INDEX.
     */
    private void visibleSpreadsChanged() {
        int firstVisible = mGridView.getFirstVisiblePosition();
        int lastVisible = mGridView.getLastVisiblePosition();
        if (firstVisible < 0 || firstVisible >= mViewableSpreads.size()) {
            return;
        }
        if (lastVisible >= mViewableSpreads.size() || lastVisible < 0) {
            return;
        }
        if (lastVisible - firstVisible < 0) {
            return;
        }
        List<Integer> visiblePageIndexes = new ArrayList<>();
        for (int spreadIndex = firstVisible; spreadIndex <= lastVisible; ++spreadIndex) {
            SpreadViewModel spreadViewModel = mViewableSpreads.get(spreadIndex);
            for (PageViewModel pageViewModel : spreadViewModel.getPages()) {
                visiblePageIndexes.add(pageViewModel.getIndexInIssue());
            }
        }

        // Copied into a primitive array for RuleEngine.setVisiblePages.
        int[] integers = new int[visiblePageIndexes.size()];
        for (int i = 0; i < integers.length; i++) {
            integers[i] = visiblePageIndexes.get(i);
        }
        mRuleEngine.setVisiblePages(integers);
        mCurrentSpread = mViewableSpreads.get(firstVisible);
        PageViewModel firstPage = mCurrentSpread.getFirstPage();
        Bundle arguments = getArguments();
        // Writes into the fragment's own arguments Bundle, so they now point at the first visible
        // page.
        arguments.putInt(KEY_PAGE_INDEX, firstPage.getIndexInIssue());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes mOrientation and mItemSize; cells already built keep their old size until the
        // adapter builds them again.
        updateOrientation();
    }

    // Helpers

    public void updateOrientation() {
        // PagesPagerAdapter derives the orientation from the display, the configuration and the
        // issue, and the thumbnail size follows from it; this needs an attached activity and
        // mIssue set.
        mOrientation = PagesPagerAdapter.orientationForIssue(
                getActivity().getWindowManager().getDefaultDisplay(),
                getActivity().getResources().getConfiguration(),
                mIssue);
        mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
    }

    // Public API

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        // Set this before the grid builds cells, because each SpreadView receives the gateway held
        // at the moment it is created.
        mBookmarksGateway = bookmarksGateway;
    }

    private Orientation getOrientation() {
        return mOrientation;
    }

    // Inner interfaces

    public interface Listener {
        /**
         * Receives the fragment's user actions; both calls come from taps, and neither is sent
         * while no listener is set.
         */
        void onToggleToc(View button);

        void thumbnailGridFragmentOnTap(ThumbnailGridFragment thumbnailGridFragment, PageViewModel page);
    }
}
