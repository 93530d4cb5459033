package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

import java.util.Random;

/**
 * Provides jittered wait times between retries.
 */
public class DownloadRetry {

    /** Minimum retry delay in seconds. */
    public static final int MIN_RETRY_DELAY = 2;

    /** Maximum retry delay in seconds. */
    public static final int MAX_RETRY_DELAY = 8;

    /** Maximum number of tries. */
    public static final int MAX_TRY_COUNT = 5;

    public int mRetryCount = 0;
    public float mRetryDelayInSeconds = 0;
    public long mPreviousBytesReceived = 0;

    /**
     * @return Delay in seconds to wait before the next retry, with random jitter added.
     */
    private Float jitteredRetryDelay() {
        // Delay steps are 2, 4, 8, then 16 once before being clamped back to 8 on the next call.
        if (mRetryDelayInSeconds < MIN_RETRY_DELAY) {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        } else if (mRetryDelayInSeconds > MAX_RETRY_DELAY) {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        } else {
            mRetryDelayInSeconds = mRetryDelayInSeconds * 2;
        }
        // Adds up to half the base delay; a base of 4 gives a wait between 4 and 6 seconds.
        return (mRetryDelayInSeconds / 2) * new Random().nextFloat() + mRetryDelayInSeconds;
    }

    public boolean shouldRetry(final Mutable<Float> retryDelayInSeconds) {
        // The count rises before the check, so there are at most 4 retries after the first try.
        mRetryCount++;
        if (mRetryCount >= MAX_TRY_COUNT) {
            return false;
        }

        retryDelayInSeconds.setValue(jitteredRetryDelay());
        return true;
    }

    public boolean shouldRetry(long bytesReceived,
            final Mutable<Float> retryDelayInSeconds) {
        // Progress since the last failure restarts the request at once and does not use up a
        // retry.
        if (mPreviousBytesReceived != bytesReceived) {
            mPreviousBytesReceived = bytesReceived;
            retryDelayInSeconds.setValue(0F);
            return true;
        }
        return shouldRetry(retryDelayInSeconds);
    }

    public static boolean isRetryableFailureHTTPStatus(int httpStatus) {
        int statusCodeFamily = httpStatus / 100;
        // Status 0 means no HTTP response arrived at all, for example a connection failure.
        return httpStatus == 0 ||
                        statusCodeFamily == 5 || // server error
                        httpStatus == 429; // too many requests
    }
}
