/*
 * A download handle that moves no data itself: its start and cancel behaviour come from functions
 * its creator injects. Start runs the start function at most once and never after cancel. Cancel
 * runs the cancel function at most once, passing this handle so the owner can detach it.
 */
package fi.selbenix.richiefetch.download;

public class DeduplicatedFileDownload implements IFileDownload {
    public final String mDestinationPath;
    public boolean mIsCancelled;
    public StartFunction mStartFunction;
    public CancelFunction mCancelFunction;
    public FileDownloadListener mListener;

    public DeduplicatedFileDownload(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    public String destinationPath() {
        return mDestinationPath;
    }

    @FunctionalInterface
    public interface StartFunction {
        void invoke(FileDownloadListener listener);
    }
    public void setStartFunction(StartFunction startFunction) {
        mStartFunction = startFunction;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    @FunctionalInterface
    public interface CancelFunction {
        void invoke(DeduplicatedFileDownload listenerDownload);
    }
    public void setCancelFunction(CancelFunction cancelFunction) {
        mCancelFunction = cancelFunction;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        if (mCancelFunction != null) {
            mCancelFunction.invoke(this);
            // Clearing the function means later cancel calls only set the flag again.
            mCancelFunction = null;
        }
    }

    @Override
    public void start(final FileDownloadListener listener) {
        if (mIsCancelled) {
            return;
        }
        mListener = listener;
        if (mStartFunction != null) {
            mStartFunction.invoke(listener);
            mStartFunction = null;
        }
    }
}
