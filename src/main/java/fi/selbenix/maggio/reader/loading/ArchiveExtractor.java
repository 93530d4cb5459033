package fi.selbenix.maggio.reader.loading;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.AtomicFile;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.maggio.reader.loading.pipeline.FileStatus;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts files from an archive.
 * Persists extraction status in {@link #KEY_EXTRACTED_PATHS} key.
 */
public class ArchiveExtractor
{
    public interface Listener
    {
        /**
         * Called when a single file has been extracted from the archive.
         * This might be called again with the same path.
         * @param extractor Instance of the extractor.
         * @param path Path to extracted file, relative to the extractionDirectory argument of
         * {@link ArchiveExtractor#startExtracting}.
         */
        void onExtractedFile(@NonNull ArchiveExtractor extractor, @NonNull String path);

        /** Called when extraction has succeeded. */
        void onExtractionSucceeded(@NonNull ArchiveExtractor extractor);

        /** Called in case of an error.
         * The actual error is printed via Log before this method is called.
         */
        void onExtractionFailed(@NonNull ArchiveExtractor extractor, @Nullable Exception exception);
    }

    /**
     * Shared with the pipeline as its source file status; it is also the monitor that readers wait
     * on for more source bytes.
     */
    public final FileStatus mInputFileStatus = new FileStatus();

    // Base directory for all extracted files.
    // This is set via startExtracting().
    public File mExtractionDirectory;

    @Nullable public Listener mListener;

    public PipelineProcessor mArchiveProcessor;

    public ArrayList<String> mExtractedFiles; // Stores paths relative to mExtractionDirectory.
    public Handler mCallbackHandler;
    public boolean mFinished; // Archive has been fully extracted.

    // Note that the following two are used with Json Object, so changing these
    // prevents reading of existing extraction status.
    public static String KEY_FINISHED = "finished";
    public static String KEY_EXTRACTED_PATHS = "extracted_paths";

    /**
     * Volatile because cancel() may run on another thread than the pipeline callbacks and the
     * posted runnables that read it.
     */
    public volatile boolean mCancelled;

    public ArchiveExtractor() {
        mExtractedFiles = new ArrayList<>();
        // A Handler built with no arguments binds to the constructing thread's Looper, so listener
        // callbacks run on that thread and it must have a Looper.
        mCallbackHandler = new Handler();
    }

    /**
     * Accepts only a positive size; setting the same size again is allowed, but a different one
     * after the first is rejected.
     */
    public void setSourceFileSize(long totalFileSize) {
        if (totalFileSize <= 0) {
            throw new IllegalArgumentException("File size must be positive");
        }

        // Zero means not yet set, so the first positive call always succeeds.
        if (mInputFileStatus.totalFileSize > 0 && mInputFileStatus.totalFileSize != totalFileSize) {
            throw new IllegalStateException("Source file size cannot be changed after being set");
        }

        mInputFileStatus.totalFileSize = totalFileSize;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Notifies the listener of files already extracted in a previous extraction,
     * then continues the extraction unless it has already finished.
     */
    public void startExtracting(File sourceFile, final File extractionDirectory,
                                DataProcessor dataProcessor) {
        Log.debug(String.format(
                Locale.US,
                "startExtractingFile: sourceFile: %s, extractionDirectory: %s, bytes on disk: %d, download size: %d",
                sourceFile,
                extractionDirectory,
                sourceFile.length(),
                mInputFileStatus.totalFileSize));

        // Must be set before loadExtractionState(), since the state file path is derived from this
        // directory.
        mExtractionDirectory = extractionDirectory;
        // Appends to mExtractedFiles without clearing it, so a second start on the same instance
        // lists the loaded paths twice.
        loadExtractionState();

        // Replays earlier results before the pipeline starts, so the listener sees every file even
        // when extraction resumes part way.
        for (String path : mExtractedFiles) {
            // Note that this might call the listener multiple times with the same file,
            // which is allowed in the interface.
            notifyListenerExtractedFile(path);
        }

        // A finished state skips the pipeline entirely; mArchiveProcessor stays null and cancel()
        // then only sets the flag.
        if (mFinished) {
            Log.debug("extraction fully completed from previous extraction");
            notifyListenerSucceeded();
            return;
        }

        try {
            // The pipeline reads the source file as it grows, waiting up to 60 * 1000 ms (one
            // minute) for new data before giving up.
            mArchiveProcessor = new PipelineProcessor.PipelineBuilder()
                    .withDataProcessor(dataProcessor)
                    .withOutputDirectory(mExtractionDirectory)
                    .withSourceFile(sourceFile)
                    .withSourceFileStatus(mInputFileStatus)
                    .withSourceFileExpectedLength(mInputFileStatus.totalFileSize)
                    .withSourceFileMaxDataWaitMillis(60 * 1000)
                    .withExtractListener(mExtractorListener)
                    .withPipeListener(mStageListener)
                    .execute();
        } catch (Exception e) {
            Log.error("unexpected error while starting archive pipeline", e);
            failedWithError(new Exception(e));
        }
    }

    // Wakes up readers waiting for more data in the source file.
    public void noteBytesAreReadableFromSourceFile() {
        // notifyAll() requires holding the monitor of mInputFileStatus, which is the object
        // waiting readers block on.
        synchronized (mInputFileStatus) {
            mInputFileStatus.notifyAll();
        }
    }

    public void cancel() {
        Log.debug("canceling archive extraction");
        mCancelled = true;
        // Null when cancel() comes before startExtracting() or after a finished resume.
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }
    }

    public Extractor.Listener mExtractorListener = new Extractor.Listener()
    {
        @Override
        public void onComplete(Extractor extractor, boolean success) {
            Log.debug("extraction completed, success: " + success);
            // After cancel() no success or failure is reported, even if the pipeline still
            // completes.
            if (mCancelled)
                return;
            if (success)
                extractionSucceeded();
            else {
                Log.error("Extraction failed");
                failedWithError(null);
            }
        }

        @Override
        public void onExtractedFile(String relativePath) {
            Log.debug("onExtractedFile: " + relativePath);
            // Saved to disk before the listener is told, so a file reported once is also
            // remembered after a restart.
            mExtractedFiles.add(relativePath);
            saveExtractionState();
            notifyListenerExtractedFile(relativePath);
        }

        @Override
        public boolean shouldExtractFile(String relativePath, long size) {
            // Unknown paths are always extracted; known paths are skipped only when the file on
            // disk still has the archive's size.
            if (!mExtractedFiles.contains(relativePath)) {
                return true;
            }

            // If file is listed in 'extracted files' list, check that file exists and has
            // right size. If it does not exist, log error and extract again (return true).
            // If file size does not match archive, log warning and extract again.
            File file = new File(mExtractionDirectory, relativePath);
            if (file.exists()) {
                if (file.length() != size) {
                    Log.warn("File '"
                            + relativePath + "' is on disk but sizes don't match: on disk :"
                            + file.length()
                            + ", in archive "
                            + size
                            + ".");
                    return true;
                }

                // All ok.
                return false;
            }

            Log.error("File '" + relativePath + "' is in mExtractedFiles but can't be found on disk.");
            return true;
        }
    };

    // Called when extraction fails.
    private void failedWithError(@Nullable Exception exception) {
        // Shutdown runs even when cancelled, so a failing stage stops the rest of the pipeline.
        if (mArchiveProcessor != null)
            mArchiveProcessor.shutdown(true);
        if (mCancelled)
            return;

        // Only the in-memory list is cleared; the state file on disk keeps its earlier paths.
        mExtractedFiles.clear();

        notifyListenerExtractionFailed(exception);
    }

    public PipelineProcessor.AbstractPipe.OnPipeCallbacks mStageListener = new PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {
        @Override
        public void onPipeError(PipelineProcessor.AbstractPipe pipe,
                                PipelineProcessor.AbstractPipe.Result result) {
            Log.error(String.format("archive pipeline stage has failed, stage: %s, result: %s", pipe, result.exception));
            failedWithError(new Exception(result.exception));
        }
    };

    private void saveExtractionState() {
        // Does file I/O, so it must run off the main thread; it is called from extractor callbacks
        // and extractionSucceeded().
        Assertions.assertNotMainThread();

        String extractionStatePath = extractionStateFilePath();
        String json;
        try {
            JSONObject extState = new JSONObject();
            // Written on every saved file, so the flag stays false until extractionSucceeded()
            // sets it before its own save.
            extState.put(KEY_FINISHED, mFinished);

            JSONArray extPaths = new JSONArray();

            for (String s : mExtractedFiles) {
                extPaths.put(s);
            }

            extState.put(KEY_EXTRACTED_PATHS, extPaths);

            json = extState.toString();
        } catch (JSONException e) {
            Log.error("Failed creating extraction state JSON", e);
            return;
        }

        // Atomic write.
        AtomicFile atomicFile = new AtomicFile(new File(extractionStatePath));
        FileOutputStream oos = null;
        try {
            oos = atomicFile.startWrite();
            oos.write(json.getBytes());
            atomicFile.finishWrite(oos);
        } catch (IOException e) {
            Log.error("Failed saving extraction state to disk", e);
            // On failure the previous state stays; the in-memory list still holds the path, so
            // only a restart loses it.
            IOUtils.failSilently(atomicFile, oos);
        }
    }

    private void loadExtractionState() {
        FileInputStream ois = null;
        String extractionStatePath = extractionStateFilePath();
        try {
            ois = new FileInputStream(extractionStatePath);
            // Sizes the buffer from available() and reads once; for a local file this is taken as
            // the whole file.
            byte[] bytes = new byte[ois.available()];
            //noinspection ResultOfMethodCallIgnored
            ois.read(bytes);
            ois.close();
            ois = null;

            String jsonStr = new String(bytes);
            JSONObject object = new JSONObject(jsonStr);

            Log.debug("loaded existing extraction state from path: " + extractionStatePath);

            // A missing or malformed key throws JSONException, logged below, leaving any paths
            // read so far in the list.
            mFinished = object.getBoolean(KEY_FINISHED);

            JSONArray array = object.getJSONArray(KEY_EXTRACTED_PATHS);
            for (int i = 0; i < array.length(); i++) {
                String s = array.getString(i);
                mExtractedFiles.add(s);
            }
        }
        catch (FileNotFoundException e) {
            // No state file is the normal case for a first extraction; the instance then starts
            // empty and unfinished.
            Log.debug("file not found: " + extractionStatePath);
        }
        catch (IOException e) {
            Log.error("Failed reading extraction state file", e);
        }
        catch (JSONException e) {
            Log.error("Failed parsing extraction state JSON", e);
        }
        finally {
            IOUtils.closeSilently(ois);
        }
    }

    private String extractionStateFilePath() {
        // Kept inside the extraction directory, so deleting that directory also resets the saved
        // progress.
        return mExtractionDirectory + File.separator + "_ExtractionState.json";
    }

    private void notifyListenerExtractedFile(final String relativePath) {
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                // Checked at run time as well as post time, since cancel() may happen while the
                // runnable is queued.
                final Listener listener = mListener;
                if (mCancelled || listener == null)
                    return;
                // The listener is read once here, so one cleared meanwhile is simply not called.
                listener.onExtractedFile(ArchiveExtractor.this, relativePath);
            }
        });
    }

    private void notifyListenerExtractionFailed(final @Nullable Exception exception) {
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                if (mCancelled || mListener == null)
                    return;
                mListener.onExtractionFailed(ArchiveExtractor.this, exception);
            }
        });
    }

    private void extractionSucceeded() {
        Assertions.assertNotMainThread();

        mFinished = true;
        saveExtractionState();
        notifyListenerSucceeded();
    }

    private void notifyListenerSucceeded() {
        // Checked before posting too, so no runnable is queued once cancelled.
        if (mCancelled)
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled || mListener == null)
                    return;

                Log.debug("Extraction complete");
                mListener.onExtractionSucceeded(ArchiveExtractor.this);
            }
        });
    }
}
