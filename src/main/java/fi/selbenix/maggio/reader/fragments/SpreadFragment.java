/*
 * Shows one spread of an issue in a SpreadView built from fragment arguments: spread index,
 * presentation identifier, crossword flag and a one-page portrait flag. onAttach resolves the
 * issue and the spread, and onCreateView builds a new view on each call. That view is filled only
 * when a valid orientation has already been set. setOrientation and setForceOnePageLayout may come
 * before or after the view exists: they store the value for onCreateView and also push it to a
 * live view. recycle releases the view and the model references.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

public class SpreadFragment
    extends Fragment
{
    public static final String ARG_SPREAD_INDEX = "spread_index";
    public static final String ARG_ENABLE_CROSSWORDS = "enable_crosswords";
    public static final String ARG_IN_ONE_PAGE_PORTRAIT_MODE = "in_one_page_portrait_mode";

    public IssueViewModel mIssue;
    public SpreadViewModel mSpread;
    public SpreadView mSpreadView;
    /**
     * Stays INVALID until setOrientation is called; getOrientation throws while it is INVALID.
     */
    public Orientation mOrientation = Orientation.INVALID;
    public ZoomView.ZoomViewListener mZoomViewListener;
    public String mIssuePresentationIdentifier;
    public boolean mInOnePagePortraitMode;

    public SpreadFragment() { }

    public static SpreadFragment newInstance(int spreadIndex, String issuePresentationIdentifier, boolean enableCrosswords)
    {
        SpreadFragment fragment = new SpreadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPREAD_INDEX, spreadIndex);
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifier);
        // Always starts false; setForceOnePageLayout rewrites this argument so a recreated
        // fragment keeps the flag.
        args.putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, false);
        args.putBoolean(ARG_ENABLE_CROSSWORDS, enableCrosswords);
        fragment.setArguments(args);
        return fragment;
    }

    public SpreadViewModel getSpread()
    {
        return mSpread;
    }

    private Orientation getOrientation()
    {
        if (mOrientation == Orientation.INVALID)
        {
            throw new IllegalStateException("Orientation must be valid");
        }
        return mOrientation;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // For a finishing activity mIssue and mSpread stay null, so onCreateView returns an empty
        // view.
        if (activity.isFinishing())
        {
            return;
        }

        int spreadIndex = getArguments().getInt(ARG_SPREAD_INDEX);

        mIssuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

        mInOnePagePortraitMode = getArguments().getBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE);

        Maggio.IssuePresentationInfo info =
            Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (info == null)
        {
            Log.error("No presentation info.");
            activity.finish();
            return;
        }
        mIssue = info.getIssue();

        // Spread is looked up by the index given to newInstance.
        mSpread = mIssue.getSpread(spreadIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A fresh view is made on every call; the 2 is passed through as given.
        mSpreadView = new SpreadView(getActivity(), 2,
                mIssuePresentationIdentifier, getArguments().getBoolean(ARG_ENABLE_CROSSWORDS));
        mSpreadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);

        // The INVALID check keeps getOrientation from throwing; without an orientation the view
        // stays empty until setOrientation fills it.
        if (mSpread != null && mOrientation != null && mOrientation != Orientation.INVALID)
        {
            mSpreadView.set(mSpread, getOrientation(), true);
        }
        // Only the listener stored at this moment reaches the view; setZoomViewListener does not
        // update an existing view.
        mSpreadView.setZoomViewListener(mZoomViewListener);
        return mSpreadView;
    }

    /* start workaround */

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        /* put something to the bundle, to make sure the bundle contains data */
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /* end workaround */


    public void recycle()
    {
        if (mSpreadView != null)
        {
            // After recycle, setOrientation and setForceOnePageLayout only store values, because
            // no view is left to update.
            mSpreadView.recycle();
            mSpreadView = null;
        }
        mIssue = null;
        mSpread = null;
    }

    public void setForceOnePageLayout(boolean onOff)
    {
        // Arguments come from newInstance and are kept with the fragment, so the flag outlives
        // this instance's fields.
        getArguments().putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, onOff);
        mInOnePagePortraitMode = onOff;

        if (mSpreadView != null)
        {
            mSpreadView.setForceOnePageLayout(onOff);
        }
    }

    public void setOrientation(Orientation orientation)
    {
        // Stored so a later onCreateView can fill a new view with it.
        mOrientation = orientation;
        if (mSpreadView != null)
        {
            // Reuses the view's own spread and interactivity, changing only orientation; a view that
            // has no spread yet gets the fragment's spread, interactive as in onCreateView.
            SpreadViewModel spread = mSpreadView.getSpread();
            boolean interactive = spread != null ? mSpreadView.isInteractive() : true;
            mSpreadView.set(spread != null ? spread : mSpread, mOrientation, interactive);
        }
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener zoomViewListener)
    {
        mZoomViewListener = zoomViewListener;
    }

}
