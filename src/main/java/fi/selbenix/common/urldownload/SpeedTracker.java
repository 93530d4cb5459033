package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the speed of an operation over time.
 */
public class SpeedTracker
{
    /**
     * Represents an amount of bytes at a point in time.
     */
    public class DataPoint
    {
        /**
         * Returns the timestamp associated with this {@link DataPoint}.
         */
        public long getTimestamp()
        {
            return mTimestampMillis;
        }

        /**
         * Returns the byte value associated with this {@link DataPoint}.
         */
        public long getByteValue()
        {
            return mByteValue;
        }

        public long mTimestampMillis;
        public long mByteValue;

        /**
         * Container for byte counts at given timestamps
         * @param timestampMillis The timestamp, must be positive
         * @param byteValue The byte value, must be non-negative
         */
        private DataPoint(long timestampMillis, long byteValue)
        {
            if (timestampMillis <= 0)
            {
                throw new IllegalArgumentException("Timestamp must be positive");
            }

            if (byteValue < 0)
            {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }

            mTimestampMillis = timestampMillis;
            mByteValue = byteValue;
        }
    }

    /**
     * Timestamps are milliseconds; dividing by this gives seconds.
     */
    public static final double TIMESTAMP_TO_SECONDS = 1000.0;

    public SpeedTracker()
    {
        mDataPoints = new ArrayList<DataPoint>();
        mTimeWindowDuration = 2.0;
        mMinimumTimeDelta = 0.1;
    }

    /**
     * Set the time window over which speed is tracked.  That is, each call to
     * {@link #getCurrentSpeed()} will result in an estimate of speed over the
     * duration specified here.
     *
     * @param durationInSeconds The duration in seconds.
     */
    public void setTimeWindowDuration(double durationInSeconds)
    {
        mTimeWindowDuration = durationInSeconds;
    }

    /**
     * Set the minimum time delta required to be exceeded between speed updates
     * to prevent bursts of updates counting too much toward the internal statistics.
     *
     * Passing a new value will be reflected for the next {@link #addCurrentByteCount(long)}
     * call.
     *
     * Remember to also set the time window so that it is significantly larger than this.
     *
     * @param minimumDelta Minimum duration in seconds required between fed counts.
     */
    public void setMinimumTimeDelta(double minimumDelta)
    {
        mMinimumTimeDelta = minimumDelta;
    }

    /**
     * Set the current byte count since the beginning of the operation.
     *
     * @param byteValue The current byte count, must be non-negative.
     */
    public void addCurrentByteCount(long byteValue)
    {
        addCurrentByteCount(byteValue, SystemClock.elapsedRealtime());
    }

    /**
     * Get the current speed of the operation.
     *
     * @return The speed in bytes per second.
     */
    public double getCurrentSpeed()
    {
        // Speed needs two points; with fewer it reports zero rather than dividing by a zero
        // duration.
        if (mDataPoints.size() < 2)
        {
            return 0.0;
        }

        DataPoint first = mDataPoints.get(0);
        DataPoint last = mDataPoints.get(mDataPoints.size() - 1);

        double duration = last.getTimestamp() - first.getTimestamp();

        if (duration < 0.0)
        {
            Log.warn("Suspicious speed duration " + duration);
            return 0.0;
        }

        double deltaBytes = last.getByteValue() - first.getByteValue();

        if (deltaBytes < 0.0)
        {
            Log.warn("Suspicious byte delta " + deltaBytes);
            return 0.0;
        }

        // Example: 500000 bytes more over 2000 ms gives 500000 / 2.0 = 250000 bytes per second.
        return deltaBytes / (duration / TIMESTAMP_TO_SECONDS);
    }

    /**
     * Clears the internal state when e.g. the operation is "canceled"
     */
    public void reset()
    {
        mDataPoints.clear();
    }

    /**
     * Samples closer than the minimum delta to the last kept one are dropped, e.g. with 0.1 s, one
     * 50 ms later is ignored.
     */
    private void addCurrentByteCount(long byteValue, long timestampMillis)
    {
        DataPoint previousDataPoint = null;

        if (mDataPoints.size() > 0)
        {
            previousDataPoint = mDataPoints.get(mDataPoints.size() - 1);
        }

        // This check comes first, so an earlier timestamp also lands here because its negative gap
        // is below the delta and it is dropped silently.
        if (previousDataPoint != null && ((timestampMillis - previousDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS) < mMinimumTimeDelta)
        {
            return;
        }
        else if (previousDataPoint != null && timestampMillis < previousDataPoint.getTimestamp())
        {
            Log.error("Timestamp wasn't in ascending order");
            return;
        }
        else if (previousDataPoint != null && byteValue < previousDataPoint.getByteValue())
        {
            Log.error("Byte count cannot decrease");
            return;
        }

        DataPoint dp = new DataPoint(timestampMillis, byteValue);
        mDataPoints.add(dp);

        // Points are in time order, so pruning stops at the first one still inside the window; the
        // new point itself always stays.
        ArrayList<DataPoint> oldDataPoints = new ArrayList<DataPoint>();

        for (DataPoint point: mDataPoints)
        {
            double age = (timestampMillis - point.getTimestamp()) / TIMESTAMP_TO_SECONDS;
            if (age > mTimeWindowDuration)
            {
                oldDataPoints.add(point);
            }
            else
            {
                break;
            }
        }
        mDataPoints.removeAll(oldDataPoints);
    }

    public List<DataPoint> mDataPoints;
    public double mTimeWindowDuration;
    public double mMinimumTimeDelta;
}
