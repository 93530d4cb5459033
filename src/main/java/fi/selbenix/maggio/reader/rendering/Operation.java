package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

/**
 * Base class for all operations. The operation within the runnable is
 *   {@link #doOperation()}.
 * <p/>
 * To listen for this operation finishing or failing, see
 *   {@link Listener} and {@link #setListener(Listener)}.
 *
 */
public abstract class Operation implements Runnable {
    /**
     * Volatile because cancel is usually called from another thread than the one running the
     * operation.
     */
    public volatile boolean mIsCancelled;
    public boolean mIsRequired;
    public Object mUserInfo;
    public Listener mListener;

    /**
     * Creates a new operation.
     *
     * @param isRequired defines if this operation is required.
     */
    public Operation(boolean isRequired) {
        mIsRequired = isRequired;
    }

    /**
     * Cancels this operation. Subclasses may override this method to do
     *   cleanup (remember to call super, though).
     */
    public void cancel() {
        mIsCancelled = true;
    }

    /**
     * Implements this runnable interface. This method calls
     *   {@link #doOperation()}.
     */
    @Override
    public void run() {
        // A cancelled operation never reaches doOperation and never notifies the listener, so a
        // caller that cancels must not wait for a callback.
        if (isCancelled()) {
            return;
        }

        OperationResults result;

        // Any Throwable, including errors, is wrapped so the listener always gets an Exception
        // rather than the thread dying.
        try {
            result = doOperation();
        } catch (Throwable e) {
            // Wrapping keeps the original throwable as the cause of the reported exception.
            result = new OperationResults(new Exception(e));
        }

        // Checked again because cancel may arrive while doOperation runs; a late result is dropped
        // without notifying anyone.
        if (isCancelled()) {
            return;
        }

        // A null error means success even when the result itself is null. The listener must be set
        // before run, or this throws.
        if (result.error == null) {
            mListener.operationDidFinish(this, result.result);
        } else {
            Log.error("Operation '" + this + "' failed.", result.error);
            mListener.operationDidFailWithError(this, result.error);
        }
    }

    /**
     * Sets the listener for this class. The listener will receive the results
     *   when {@link #doOperation()} finishes.
     *
     * @param listener is the listener to be set for this operation.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets an object to be identified later
     *
     * @param userInfo is the object to be saved in this instance
     */
    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    // java.lang.Object

    @Override
    public String toString() {
        String orientation = "<invalid>";
        // Any orientation other than portrait or landscape, including null, prints as "<invalid>".
        if (getOrientation() == Orientation.PORTRAIT) {
            orientation = "Portrait";
        } else if (getOrientation() == Orientation.LANDSCAPE) {
            orientation = "Landscape";
        }

        // Subclasses rely on this ending in " }" to insert fields two characters before the end.
        return super.toString() + "{" +
               " issueID=" + getIssueID() +
               ", pageIndex=" + getPageIndex() +
               ", orientation=" + orientation +
               ", isCancelled=" + mIsCancelled +
               " }";
    }

    /**
     * Returns the priority of this operation compared to other operations for
     *   the same page.
     *
     * @return the priority of this operation.
     */
    public abstract int getIntraPagePriority();

    /**
     * Execute the operation.
     *
     * @return the result of the operation.
     */
    public abstract OperationResults doOperation();

    /**
     * A convenience method for getting the Magazin issue identifier
     *
     * @return the issue identifier of this operation.
     */
    public abstract String getIssueID();

    /**
     * A convenience method for getting the Page object associated with
     *   this operation
     *
     * @return the page of this operation.
     */
    public abstract Page getPage();

    /**
     * A convenience method for getting the orientation of this operation.
     *
     * @return the orientation of this operation.
     */
    public abstract Orientation getOrientation();

    /**
     * A convenience method for getting the page number...
     *
     * @return the page number of this operation.
     */
    public abstract int getPageIndex();

    /**
     * A convenience method for getting the Issue object associated with
     *   this operation.
     *
     * @return the issue of this page
     */
    public abstract Issue getIssue();

    /**
     * Returns the user object
     *
     * @return the user object or <tt>null</tt>.
     */
    public Object getUserInfo() {
        return mUserInfo;
    }

    /**
     * Checks whether the operation has been cancelled.
     *
     * @return <tt>true</tt> if {@link #cancel()} was called.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Returns if this operation is required or not.
     *
     * @return <tt>true</tt> if this is a required operation.
     */
    public boolean isRequired() {
        return mIsRequired;
    }

    /**
     * The Listener interface for receiving the results of an operation.
     *
     */
    public interface Listener {

        /**
         * Invoked when the operation encounters an error processing the items.
         *
         * @param operation causing this event.
         * @param error     exeption with a String message.
         */
        void operationDidFailWithError(Operation operation, Exception error);

        /**
         * Invoked when the operation finishes successfully.
         *
         * @param operation that finished this result
         * @param effect    subclass-specific data.
         */
        void operationDidFinish(Operation operation, Object effect);
    }

    /**
     * Used to return the results of an operation to {@link Listener}.
     *
     */
    public static class OperationResults {
        /**
         * Exactly one of result or error is set by the constructors; the other stays null.
         */
        public Object result;
        public Exception error;

        /**
         * Create an operation with a success result.
         *
         * @param result the return value for this operation.
         */
        public OperationResults(Object result) {
            this.result = result;
        }

        /**
         * Create an operation that failed with an error.
         *
         * @param error the return value for this operation.
         */
        public OperationResults(Exception error) {
            this.error = error;
        }
    }
}
