/*
 * Manages the native common bitmap and palette managers for one issue, matched by issue ID. The
 * managers file identifier comes from loadedCommonBitmapManagerInfoForIssue, which must run before
 * a rendering context begins; until then, begin and end return without doing anything. Beginning a
 * context creates both managers, and ending it invalidates them. mManagersCreated makes a repeated
 * begin or end call a no-op.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.model.Issue;

import java.io.File;

public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {

    public String mIssueID;
    public boolean mCommonBitmapStoreInfoLoaded;
    public String mCommonManagersFileIdentifier;
    public boolean mManagersCreated;

    public static native void loadCommonBitmapManager(String managersFileIdentifier);
    public static native void invalidateCommonBitmapManager(String managersFileIdentifier);
    public static native void createCommonPaletteManager(String managersFileIdentifier);
    public static native void invalidateCommonPaletteManager(String managersFileIdentifier);

    public IssueRenderingLifecycle(String issueID) {
        super();

        mIssueID = issueID;
    }

    /**
     * Returns null when either native library fails to load, so no instance exists that could call
     * the native methods without them being linked.
     */
    public static IssueRenderingLifecycle create(String issueID) {
        if (!loadNativeLibraries()) {
            return null;
        }

        return new IssueRenderingLifecycle(issueID);
    }

    public static boolean loadNativeLibraries() {
        try {
            System.loadLibrary("vpx");
            System.loadLibrary("maggio_native");

            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.error(e);
            return false;
        }
    }

    // *** Overridden functions *** //
    @Override
    public boolean isCommonBitmapManagerLoaded() {
        return mManagersCreated;
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }

        if (mManagersCreated) {
            return;
        }

        // The loaded flag and the identifier are both set in
        // loadedCommonBitmapManagerInfoForIssue, so this throws only if one of these public fields
        // is changed without the other.
        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }
        loadCommonBitmapManager(mCommonManagersFileIdentifier);
        createCommonPaletteManager(mCommonManagersFileIdentifier);

        mManagersCreated = true;
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }

        if (!mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        // Invalidation uses the same identifier that was passed at creation. The flag is cleared
        // afterwards so that a later begin creates the managers again.
        invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
        invalidateCommonPaletteManager(mCommonManagersFileIdentifier);

        mManagersCreated = false;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        if (!issue.getID().equals(mIssueID)) {
            return;
        }

        mCommonBitmapStoreInfoLoaded = true;
        String commonBitmapStorePath = issue.getCommonBitmapStorePath();
        // A missing common store path is replaced with an empty string so the File constructor
        // still receives a child path.
        if (commonBitmapStorePath == null) {
            commonBitmapStorePath = "";
        }

        mCommonManagersFileIdentifier = new File(issue.getIssueBasePath(), commonBitmapStorePath).getAbsolutePath();
    }
}
