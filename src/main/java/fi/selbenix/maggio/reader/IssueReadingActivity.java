/*
 * Hosts the reading screen for one issue. onCreate resolves the issue and its analytics listener
 * from the presentation info named by an intent extra, locks rotation to what the issue supports,
 * builds the TOC drawer and adds the pages fragment. The thumbnail grid replaces the pages
 * fragment on the back stack; a tap in the grid or TOC moves the pages fragment to the chosen page
 * and pops the back stack. User actions and orientation changes are forwarded to the analytics
 * listener with an AnalyticsInfo built from the current issue. Image caches are cleared on pause,
 * memory trims, configuration changes and destroy, and onDestroy also deletes the presentation
 * info and clears the rule engine's current issue.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;

import java.util.Date;

@SuppressWarnings("deprecation")
public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {
    /**
     * Tag used to find an already added pages fragment, so checkForCreatingFragment adds it only
     * once.
     */
    public static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    public static final String ERROR_MESSAGE_KEY = "errorMessage";

    public static boolean DEBUG_COLOR_VIEWS = false;

    public static final String ENABLE_CROSSWORDS = "enable_crosswords";

    @Nullable public IssueViewModel mIssue;
    /**
     * Key of this screen's entry in Maggio's presentation info; onDestroy deletes that entry.
     */
    @Nullable public String mIssuePresentationIdentifier;
    @Nullable public RuleEngine mRuleEngine;
    @Nullable public AnalyticsListener mAnalyticsListener;

    @Nullable public TocViewManager mTocViewManager;
    @Nullable public PagesFragment mPagesFragment;
    @Nullable public ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Last orientation computed for the issue; null until the first updateOrientation, which lets
     * that first computation pass without an onRotated event.
     */
    @Nullable public Orientation mOrientation;

    // Configuration changes

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);

        super.onConfigurationChanged(newConfig);

        // A rotation may move into a supported orientation, so the pages fragment may have to be
        // created now.
        checkForCreatingFragment();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        // Reports onRotated only if the computed orientation differs from the stored one.
        updateOrientation();
    }

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is not restored: a recreated activity or an unconfigured Maggio finishes at
        // once, but super.onCreate must still be called below.
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        // finish() may have been called above, nothing more to set up then.
        if (isFinishing()) {
            return;
        }

        // Fetch intent extras
        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        mIssue = presentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();

        // Stored on the presentation info before the issue null check, so it is set even if the
        // screen then finishes.
        String productTag = getIntent().getStringExtra("ProductTag");
        presentationInfo.setProductTag(productTag);

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        int requestedOrientation;
        // Both orientations, or portrait with a spread layout, leave rotation free; a
        // portrait-only issue without spreads is locked to sensor portrait, landscape-only to
        // sensor landscape, and an issue with neither fails.
        if (mIssue.supportsPortrait() && mIssue.supportsLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        else if (mIssue.supportsPortrait() && mIssue.usesSpreadLayout()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        else if (mIssue.supportsPortrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        else if (mIssue.supportsLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }
        setRequestedOrientation(requestedOrientation);

        // Adds the pages fragment only if the current orientation is already supported; otherwise
        // onStart or onConfigurationChanged does it later.
        configureView(mIssue);

        // The first call only initialises mOrientation, so no rotation event is sent at start.
        updateOrientation();
    }

    @Override
    public void onDestroy() {
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            // Uses the listener captured in onCreate, not getAnalyticsListener, which looks it up
            // in the presentation info deleted below.
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // Guarded because onCreate may have finished early with Maggio unconfigured, in which case
        // mIssuePresentationIdentifier may also be null.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Pairs with onStart, which sets the current issue each time the activity becomes
            // visible.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops cached images whenever the screen is paused, not only under memory pressure.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        // Also creates the pages fragment if onCreate could not because the orientation was
        // unsupported then.
        checkForCreatingFragment();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    // Configure UI

    private void checkForCreatingFragment() {
        // The pages fragment is only created while in an orientation the issue supports;
        // configuration changes call this again.
        if (!isInSupportedOrientation()) {
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();
        // An already attached fragment is reused as is; mPagesFragment and the grid-button
        // listener are set only when a new one is created here.
        PagesFragment pf = (PagesFragment) fm.findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (pf == null) {
            pf = PagesFragment.newInstance(
                    getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                    getIntent().getBooleanExtra(IssueReadingActivity.ENABLE_CROSSWORDS, false));
            fm.beginTransaction().add(R.id.maggioReaderIssueContentLayout, pf, TAG_PAGES_FRAGMENT).commit();
            // Runs the add immediately instead of on a later pass of the main loop.
            fm.executePendingTransactions();
            mPagesFragment = pf;
            mPagesFragment.setGridButtonListener(this);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void configureView(@NonNull IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);

        // Layout related
        DrawerLayout drawerLayout = ((DrawerLayout) findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout));
        ListView tocList = ((ListView) findViewById(R.id.maggioReaderIssueTocListView));
        if (drawerLayout == null || tocList == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        // TOC
        int width = getResources().getBoolean(R.bool.fullWidthTocView) ? ViewGroup.LayoutParams.MATCH_PARENT : ((int) Helpers.convertDpToPixels(this, 320.f));
        DrawerLayout.LayoutParams tocParams = new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        tocParams.gravity = Gravity.LEFT;
        tocList.setLayoutParams(tocParams);

        // Tapping a TOC entry moves the pages fragment to that page with navigation "tap", then
        // pops the back stack, closing a thumbnail grid if it is on top.
        mTocViewManager = new TocViewManager(tocList, drawerLayout, page -> {
            mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
            final FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate();
        });

        mTocViewManager.setTocList(issue.getArticlesForToc());

        checkForCreatingFragment();
    }

    // Helper methods

    @Nullable
    private Orientation orientationForIssue() {
        if (mIssue != null) {
            // Null without an issue; INVALID means the display's current orientation is not one
            // the issue supports.
            return PagesPagerAdapter.orientationForIssue(getWindowManager().getDefaultDisplay(), getResources().getConfiguration(), mIssue);
        } else {
            return null;
        }
    }

    private boolean isInSupportedOrientation() {
        // With no issue, null differs from INVALID, so this returns true.
        return orientationForIssue() != Orientation.INVALID;
    }

    private void displayCustomErrorToastAndFinish() {
        // The caller can supply a message through the errorMessage extra; without it the screen
        // finishes silently.
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void updateOrientation() {
        Orientation orientation = orientationForIssue();
        // Only a change is handled; the first assignment from null sends no event, while a change
        // to or from INVALID is reported, with orientation "unknown".
        if (mOrientation != orientation) {
            boolean wasUnset = (mOrientation == null);
            mOrientation = orientation;
            if (!wasUnset && getAnalyticsListener() != null) {
                getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        }
    }

    @Override
    public void onShowGridToc(View view) {
        Log.info("Tapped '" + view + "'.");

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.maggioReaderIssueContentLayout);
        // Opening the grid while it is already the content fragment is treated as a state error.
        if (fragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        // Created once and reused, with fresh arguments each time it is shown.
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        // Without a current page the grid gets page 0; if there is no issue either,
        // currentPageIndex is left out of the arguments.
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle args = new Bundle();
        args.putString(
                "MaggioReaderIssuePresentationIdentifier",
                getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        args.putInt(
                "MaggioSpreadSelectionColor",
                getIntent().getIntExtra("MaggioSpreadSelectionColor", ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            args.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        mThumbnailGridFragment.setArguments(args);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());

        // Replaces the pages fragment and records the step on the back stack, so back or a grid
        // tap returns to the pages.
        fm.beginTransaction().replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails").addToBackStack("Thumbnails").commit();
        fm.executePendingTransactions();

        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onToggleToc(View view) {
        if (mTocViewManager != null) {
            // Nothing happens when the drawer may not open, even if it is open now.
            if (!mTocViewManager.canDrawerOpen()) {
                return;
            }

            if (!mTocViewManager.isDrawerOpen()) {
                PageViewModel currentPage = mPagesFragment.getCurrentPage();
                // Opens the TOC at the current page's index, or at 0 when no page is current.
                mTocViewManager.openDrawer(currentPage != null ? currentPage.getIndexInIssue() : 0);

                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
            else {
                mTocViewManager.closeDrawer();

                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        }
    }

    // Analytics info

    @Nullable
    private AnalyticsListener getAnalyticsListener() {
        // Looked up again on each call, so it returns null once onDestroy has deleted the
        // presentation info.
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (presentationInfo != null) {
            return presentationInfo.getAnalyticsListener();
        } else {
            return null;
        }
    }

    @NonNull
    private String getAnalyticsOrientation() {
        // Null and INVALID both map to "unknown".
        if (mOrientation == Orientation.PORTRAIT) {
            return "portrait";
        }
        else if (mOrientation == Orientation.LANDSCAPE) {
            return "landscape";
        }
        else {
            return "unknown";
        }
    }

    @NonNull
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        // Each call builds a new view whose getters read mIssue when called and return empty
        // strings when there is no issue.
        return new AnalyticsListener.AnalyticsInfo() {
            @NonNull
            @Override
            public String getIssueID() {
                if (mIssue == null) {
                    return "";
                }

                return mIssue.getID();
            }

            @NonNull
            @Override
            public String getIssueTitle() {
                if (mIssue == null) {
                    return "";
                }

                return mIssue.getTitle();
            }

            @NonNull
            @Override
            public String getProductName() {
                if (mIssue == null) {
                    return "";
                }

                return mIssue.getProductName();
            }

            @NonNull
            @Override
            public String getProductTag() {
                if (mIssue == null) {
                    return "";
                }

                return mIssue.getProductTag();
            }

            @Nullable
            @Override
            public Date getPublishDate() {
                return null;
            }
        };
    }


    // ThumbnailGridFragment.Listener

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment f, PageViewModel page) {
        // Moves to the tapped page first, then pops the grid off the back stack to show the pages
        // fragment again.
        mPagesFragment.setCurrentPage(page, "tap");
        final FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate();
    }
}
