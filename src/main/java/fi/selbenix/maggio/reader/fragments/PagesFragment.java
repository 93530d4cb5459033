/*
 * Shows an issue's pages in a swipeable spread pager, finding the issue through a presentation
 * identifier stored in the fragment arguments. onCreate resolves the issue and picks a starting
 * page from a per-issue index kept in default shared preferences. onCreateView builds the root
 * view, pager and adapter once, keeps that root view across view teardowns and hands the adapter
 * any pending page. mPendingCurrentPage holds a requested page while no adapter exists. onPause
 * writes the current page back to preferences, and the other lifecycle callbacks pass orientation,
 * appear, stop and destroy events on to the adapter.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;

public class PagesFragment
    extends Fragment
{
    /**
     * Argument key for the crossword flag; onCreateView reads it back and passes it to the
     * adapter.
     */
    public static final String ENABLE_CROSSWORDS = "enable_crosswords";

    public static final int NAVIGATION_BAR_THICKNESS = 60;
    public IssueViewModel mIssue;
    public RuleEngine mRuleEngine;
    public PagesPagerAdapter mPagesPagerAdapter;
    public SpreadPager mSpreadPager;
    public SharedPreferences mPrefs;
    public View mRootView;
    /**
     * Page to show once the adapter exists; getCurrentPage falls back to it, and onCreateView
     * clears it after handing it over.
     */
    public PageViewModel mPendingCurrentPage;

    /**
     * May stay null, in which case grid button clicks do nothing.
     */
    public GridButtonListener mGridButtonListener;

    public interface GridButtonListener {
        void onShowGridToc(View view);
    }

    public PagesFragment()
    {
    }

    public static PagesFragment newInstance(String presentationIdentifier, boolean enableCrosswords)
    {
        PagesFragment fragment = new PagesFragment();
        Bundle args = new Bundle();

        // onCreate and onCreateView read the identifier back under this same key.
        args.putString("MaggioReaderIssuePresentationIdentifier", presentationIdentifier);
        args.putBoolean(ENABLE_CROSSWORDS, enableCrosswords);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Must run after onCreate has set mIssue and while an activity is attached, because it reads
     * that activity's display and configuration.
     */
    private Orientation orientationForIssue()
    {
        if (mIssue == null)
        {
            throw new IllegalStateException("Must have issue");
        }
        return PagesPagerAdapter.orientationForIssue(
                getActivity().getWindowManager().getDefaultDisplay(),
                getActivity().getResources().getConfiguration(),
                mIssue);
    }

    private void updateOrientation()
    {
        // Before onCreateView has built the adapter there is nothing to update, so the call is a
        // no-op.
        if (mPagesPagerAdapter != null)
        {
            mPagesPagerAdapter.onOrientationChange(orientationForIssue());
        }
    }

    public PageViewModel getCurrentPage()
    {
        // With no adapter yet this returns the pending page, which can be null.
        return mPagesPagerAdapter != null ? mPagesPagerAdapter.getCurrentPage() : mPendingCurrentPage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);
        updateOrientation();
        updateLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A finishing activity leaves mIssue null; onCreateView checks the same condition and
        // returns no view.
        if (getActivity().isFinishing())
        {
            return;
        }

        String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

        Maggio.IssuePresentationInfo info =
            Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier);
        // An unknown identifier finishes the activity and leaves mIssue null, so onPause later
        // skips saving.
        if (info == null)
        {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = info.getIssue();

        mRuleEngine = Maggio.getInstance().getRuleEngine();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Key is per issue guid, so each issue resumes at its own page; 0 when nothing was saved.
        // The index counts the issue's own pages, ad pages left out (getIndexForExternalUse - 1).
        final int savedPageIndex =
            mPrefs.getInt("lastPageIndex." + mIssue.getGuid(), 0);
        // Clamps a stored index that outlives a shorter issue to its last page. An issue with zero
        // pages throws here.
        int pageIndex = 0;
        // Skips ad pages and every page whose external index is at or below the saved one. With
        // saved index 1 and pages whose external indexes are 1, 2 and 3, index 0 is passed because
        // 1 <= 1, and the loop stops at index 1 (external index 2). That is the page after the one
        // saved as 2 - 1.
        while (pageIndex < mIssue.pageCount() - 1 && (mIssue.getPage(pageIndex).isAdPage()
                || mIssue.getPage(pageIndex).getIndexForExternalUse() <= savedPageIndex)) {
            pageIndex++;
        }
        mPendingCurrentPage = mIssue.getPage(pageIndex);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getActivity().isFinishing())
        {
            return null;
        }

        // Root view, pager and adapter are built only on the first call; later calls return the
        // same retained view.
        if (mRootView == null)
        {
            mRootView = inflater.inflate(R.layout.fragment_pages, null);


            if (mSpreadPager == null)
            {
                mSpreadPager = (SpreadPager) mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                mSpreadPager.setPageMargin(50);
                // Keeps one neighbouring spread on each side alive beside the visible one.
                mSpreadPager.setOffscreenPageLimit(1);
            }

            if (IssueReadingActivity.DEBUG_COLOR_VIEWS)
            {
                mSpreadPager.setBackgroundColor(Color.BLUE);
            }

            if (mPagesPagerAdapter == null)
            {
                // The callback given to the adapter hides the soft keyboard for whichever view has
                // focus. It checks for a detached fragment and a missing focused view first.
                mPagesPagerAdapter = new PagesPagerAdapter(
                                getActivity(),
                                getChildFragmentManager(),
                                mRuleEngine,
                                getArguments().getString("MaggioReaderIssuePresentationIdentifier"),
                                mIssue,
                                mSpreadPager,
                                () -> {
                                    if (getActivity() != null) {
                                        View focused = getActivity().getCurrentFocus();
                                        if (focused != null) {
                                            final InputMethodManager imm = (InputMethodManager)
                                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                                            }
                                        }
                                    }
                                },
                                getArguments().getBoolean(ENABLE_CROSSWORDS));
            }

            updateOrientation();
            // Pending page is applied after the adapter has an orientation; clearing it makes
            // getCurrentPage read from the adapter from now on.
            if (mPendingCurrentPage != null)
            {
                mPagesPagerAdapter.setCurrentPage(mPendingCurrentPage, null);
                mPendingCurrentPage = null;
            }

            // Setup Grid view button
            View gridButton = mRootView.findViewById(R.id.show_thumbnail_grid_button);
            gridButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the view was built
                    // still receives clicks.
                    if (mGridButtonListener != null) {
                        mGridButtonListener.onShowGridToc(v);
                    }
                }
            });
        }
        else
        {
            // A reused root view keeps its adapter and page; only orientation is refreshed.
            updateOrientation();
            updateLayout();
        }

        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mPagesPagerAdapter != null)
        {
            // onStop also calls this when the activity is finishing, so the adapter can receive
            // onDestroy from both places.
            mPagesPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroyView()
    {
        if (mPagesPagerAdapter != null)
        {
            // Records the page on screen as the view goes away.
            mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();
            mPagesPagerAdapter.viewRemovedFromWindow();
        }

        if (mRootView != null)
        {
            // The retained root view is detached from its old parent so onCreateView can return it
            // again, since an Android view can have only one parent.
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(mRootView);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Covers a fragment whose onCreate bailed out before the issue or adapter existed.
        if (mPagesPagerAdapter == null || mIssue == null)
        {
            return;
        }

        /* Store the position, so that we know where we should start from, when coming back. */
        int currentPageIndex = mPagesPagerAdapter.getCurrentPage().getIndexForExternalUse() - 1;
        mPrefs.edit()
            .putInt("lastPageIndex." + mIssue.getGuid(), currentPageIndex)
            .apply();
    }

    @Override
    public void onStart()
    {
        // Orientation is refreshed before super.onStart, so the adapter's layout already matches
        // the screen when it is told to appear.
        updateOrientation();
        updateLayout();
        super.onStart();

        if (mRuleEngine != null)
        {
            // Each start switches the shared rule engine back to page view mode.
            mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }

        if (mPagesPagerAdapter != null)
        {
            mPagesPagerAdapter.onAppear();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (mPagesPagerAdapter != null)
        {
            mPagesPagerAdapter.onStop();
            if (getActivity().isFinishing())
            {
                mPagesPagerAdapter.onDestroy();
            }
        }
    }

    private void updateLayout()
    {
    }

    public void setCurrentPage(PageViewModel pageViewModel, String issuePresentationIdentifier)
    {
        // Without an adapter only the page is kept; the identifier is dropped.
        if (mPagesPagerAdapter != null)
        {
            mPagesPagerAdapter.setCurrentPage(pageViewModel, issuePresentationIdentifier);
        }
        else
        {
            mPendingCurrentPage = pageViewModel;
        }
    }

    public void setGridButtonListener(GridButtonListener listener) {
        mGridButtonListener = listener;
    }
}
