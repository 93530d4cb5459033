/*
 * Wraps an Executor so that cancel() stops all later work, and new commands are dropped at once.
 */
package fi.selbenix.common;

import java.util.concurrent.Executor;

public class CancelableExecutor implements Executor {

    public final Executor mExecutor;

    public boolean mCanceled;

    public CancelableExecutor(Executor executor) {
        mExecutor = executor;
    }

    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void execute(final Runnable command) {
        if (mCanceled) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again when the task actually runs, so commands queued before cancel()
                // are skipped too.
                if (!mCanceled) {
                    command.run();
                }
            }
        });
    }
}
