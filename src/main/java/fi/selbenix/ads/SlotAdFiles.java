/*
 * Persists three text files: the ad-selector JavaScript, its ETag and the ads state. Reads and
 * writes run on the background executor, and loaded text is handed to the completion on the main
 * executor. Saves are fire-and-forget with no completion. Whether a save finishes before a later
 * load depends on the background executor running tasks in submission order.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

public class SlotAdFiles {
    public final Executor mMainExecutor;
    public final Executor mBackgroundExecutor;
    public final File mAdSelectorFile;
    public final File mEtagFile;
    public final File mStateFile;

    public interface AdSelectorLoadCompletion {
        void onComplete(String adSelectorJavascript, String adSelectorEtag);
    }

    public interface StringLoadCompletion {
        void onComplete(String result);
    }

    public SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor, File adSelectorFile, File adSelectorEtagFile, File adsStateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mAdSelectorFile = adSelectorFile;
        mEtagFile = adSelectorEtagFile;
        mStateFile = adsStateFile;
    }

    /**
     * Reads on the background executor, then hops to the main executor so the completion runs
     * there.
     */
    private void loadString(File file, StringLoadCompletion completion) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String loadedString = Helpers.loadStringFromDisk(file);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(loadedString);
                    }
                });
            }
        });
    }

    private void saveString(File file, String string) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(file, string);
            }
        });
    }

    /**
     * Reads both files one after the other in a single background task and delivers them together
     * in one main-executor callback.
     */
    public void loadAdSelector(AdSelectorLoadCompletion completion) {
        Log.debug("Loading ad selector.");

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String loadedAdSelectorJavascript = Helpers.loadStringFromDisk(mAdSelectorFile);
                final String loadedEtag = Helpers.loadStringFromDisk(mEtagFile);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(loadedAdSelectorJavascript, loadedEtag);
                    }
                });
            }
        });
    }

    public void loadState(StringLoadCompletion completion) {
        Log.debug("Loading state.");
        loadString(mStateFile, completion);
    }

    /**
     * The two saves go out as separate tasks; a null etag leaves the existing ETag file as it is.
     */
    public void saveAdSelector(String adSelectorJavascript, String etag) {
        Log.debug("Saving ad selector.");

        saveString(mAdSelectorFile, adSelectorJavascript);
        if (etag != null) {
            saveString(mEtagFile, etag);
        }
    }

    public void saveState(String adsState) {
        Log.debug("Saving state.");
        saveString(mStateFile, adsState);
    }
}
