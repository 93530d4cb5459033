package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Reads data from InputStream via buffer and DataProcessor into output OutputStream.
 */
public class ArchiveReadStage extends PipelineProcessor.AbstractPipe {

    /**
     * Default max wait time for data.
     */
    public static final long DEFAULT_MAX_DATA_WAIT_MILLIS = 10 * 1000;

    public InputStream mInputStream;
    public OutputStream mOutputStream;
    public DataProcessor mDataProcessor;

    /** Max time to wait for data in input stream buffer to get filled. */
    public long mMaxDataWaitMillis = DEFAULT_MAX_DATA_WAIT_MILLIS;

    /** Status of file being read, used to wait for more data and learn the total size. */
    public FileStatus mFileStatus;

    /**
     * expected length of InputStream, if known. If unknown, this must be non-positive value, less
     * or equals to zero.
     */
    public long mExpectedLength;


    public ArchiveReadStage(
            InputStream inputStream,
            OutputStream outputStream,
            DataProcessor dataProcessor) {

        mInputStream = inputStream;
        mOutputStream = outputStream;
        mDataProcessor = dataProcessor;
    }

    @Override
    public Result process() throws Exception {
        final long maxWait = mMaxDataWaitMillis;
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        final InputStream in = mInputStream;
        final int[] callbackResult = new int[2];
        final FileStatus fileStatus = mFileStatus;
        long expectedLength = mExpectedLength;
        long processedBytes = 0;
        int idleAttempts = 0;
        long start;

        try {
            proc: for (;;) {
                // Waiting only happens with a FileStatus set; without one, read blocks or returns
                // -1 at end of the locally present file.
                if (in.available() == 0 && fileStatus != null) {
                    Log.verbose("no data in input stream, waiting for max %d ms, attempt %d", maxWait, idleAttempts);
                    start = SystemClock.uptimeMillis();

                    synchronized (fileStatus) {
                        // A writer updating FileStatus is expected to notify on the same object;
                        // otherwise this simply times out after maxWait and loops again.
                        fileStatus.wait(maxWait);
                    }
                    // Only a known size (not -1) replaces the expected length, so an earlier known
                    // value is never reset to unknown.
                    if (fileStatus.totalFileSize != -1) {
                        expectedLength = fileStatus.totalFileSize;
                    }

                    // if expected size still unknown and there's nothing to process, count an idle
                    // attempt and give up after five of them
                    if (in.available() == 0 && expectedLength <= 0) {
                        // With the 10 s default wait, five idle attempts give up after roughly 50
                        // s of no data and unknown size.
                        if (++idleAttempts >= 5) {
                            return Result.failure(String.format(Locale.US, "already tried %d times, nothing in input, giving up", idleAttempts));
                        }
                    } else {
                        // reset idle attempts count when data is available
                        idleAttempts = 0;

                        Log.verbose("data received in %d millis, bytes available: %d", SystemClock.uptimeMillis() - start, in.available());
                    }
                }

                // Without a FileStatus, a -1 here ends the loop; it fails if the expected length
                // was not reached.
                int readBytes = in.read(buffer, 0, DEFAULT_BUFFER_SIZE);
                if (readBytes != -1) {
                    processedBytes += readBytes;

                    // read bytes off the input stream, now hand the given buffer off to
                    // callback for whatever processing needs to be done, and keep reading if
                    // more data comes
                    byte[] b = mDataProcessor.process(buffer, 0, readBytes, callbackResult);
                    // The processor reports the usable slice in callbackResult as {offset,
                    // length}, so the returned array may be larger than the valid data.
                    mOutputStream.write(b, callbackResult[0], callbackResult[1]);
                } else if (fileStatus == null) {
                    if (expectedLength > 0 && processedBytes < expectedLength) {
                        return Result.failure(String.format(Locale.US, "input ended after %d of %d bytes", processedBytes, expectedLength));
                    }
                    break proc;
                }

                // Exact equality is required; if more bytes arrive than expected the loop keeps
                // reading past the expected length.
                if (expectedLength > 0 && processedBytes == expectedLength) {
                    Log.verbose("expected length received: %d", expectedLength);
                    break proc;
                }
            }

            // give the provided DataProcessor opportunity to do the final wrap up
            byte[] finalData = mDataProcessor.processFinal();
            if (finalData != null && finalData.length > 0) {
                mOutputStream.write(finalData, 0, finalData.length);
            }

        } catch (Exception e) {
            Log.warn("error during read phase", e);
            return Result.failure(e);

        } finally {
            // Closing the output stream closes the pipe sink, which signals end of data to the
            // extract stage reading the other end.
            IOUtils.closeSilently(mInputStream);
            IOUtils.closeSilently(mOutputStream);
        }

        return Result.success();
    }

    /**
     * Set the expected length of InputStream data content. If unknown, can be zero or less, which
     * essentially means we're waiting when more data is available on the input stream.
     */
    public void setExpectedLength(long expectedLength) {
        mExpectedLength = expectedLength;
    }

    /**
     * Set the FileStatus this stage uses to check current file status, if data unavailable. Note
     * that if status updates also update the expected length, you must set FileStatus as well for
     * file content length changes to take effect.
     */
    public void setFileStatus(FileStatus fileStatus) {
        Log.debug("FileStatus set: " + fileStatus);
        mFileStatus = fileStatus;
    }

    /**
     * Set the maximum time to wait for data in case buffer is empty. Values less or equals to
     * zero are ignored.
     */
    public void setMaxDataWaitMillis(long millis) {
        // Non-positive values keep the current wait, so the builder's unset value of 0 falls back
        // to the default.
        if (millis > 0) {
            mMaxDataWaitMillis = millis;
        }
    }
}
