/*
 * Hands byte arrays from a producer thread calling receive to a consumer thread reading the
 * stream, one array at a time. The producer lends its array, and reads copy straight out of it.
 * The next receive waits until the previous array is fully drained. The slot fields are guarded by
 * the stream's own monitor. Two separate lock objects carry wakeups: mEmptyBufferLock wakes
 * readers when data arrives, and mFullBufferLock wakes the producer when the slot drains. Every
 * wait times out after 1000 and rechecks the flags, so a missed notify only delays progress. After
 * markAllBytesReceived, reads return -1 once the slot is empty; after close, they return -1 at
 * once.
 */
package fi.selbenix.maggio.reader.loading;

import java.io.IOException;
import java.io.InputStream;

/**
 * NoCopyInputStream tries to reuse existing buffers. In contrast to normal input streams we do
 * NOT copy data. receive() BLOCKS THE CURRENT THREAD until all data has been consumed.
 * markAllBytesReceived() should always be called at the end to terminate the stream.
 * close() should always be called to close the stream.
 */
public class NoCopyInputStream extends InputStream {
    /**
     * The producer's own array, held while data is pending. The producer must leave it unchanged
     * until its next receive call returns, because that call waits for the drain.
     */
    public byte[] mBuffer;
    public int mBufferOffset;
    /**
     * Bytes left in the slot. Once drained, this and the offset are set to -1.
     */
    public int mBufferLength;
    /**
     * True from receive until the last byte of the slot is read.
     */
    public volatile boolean mHasData;
    public volatile boolean mAllDataReceived;
    public volatile boolean mIsClosed;

    public Object mEmptyBufferLock = new Object();
    public Object mFullBufferLock = new Object();

    @Override
    public int available() throws IOException {
        int result = 0;
        synchronized (this) {
            if (mHasData) {
                result = mBufferLength;
            }
        }
        // Clamps the -1 sentinel so callers never see a negative count.
        return result >= 0 ? result : 0;
    }

    @Override
    public void close() throws IOException {
        // The flag is set before notifying, so woken threads see it when they recheck.
        mIsClosed = true;
        super.close();
        synchronized (this) {
            notifyBufferLocks();
        }
    }

    public void markAllBytesReceived() {
        // Set before notifying, so a reader woken now returns -1 once the slot is empty.
        mAllDataReceived = true;
        synchronized (this) {
            notifyBufferLocks();
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        waitForDataToConsume();

        if (mIsClosed) {
            return -1;
        }

        byte result;
        synchronized (this) {
            // End of stream only after the last array is drained; the -1 sentinel satisfies the
            // length check.
            if (mAllDataReceived && mBufferLength <= 0) {
                return -1;
            }

            // Data was signalled but the slot is empty or invalid, which breaks the handoff.
            if (!mHasData || mBufferLength <= 0 || mBuffer == null || mBufferOffset < 0) {
                throw new IOException("Buffer empty");
            }

            result = mBuffer[mBufferOffset];
            mBufferLength--;
            mBufferOffset++;

            if (mBufferLength > 0 && mBufferOffset + mBufferLength > mBuffer.length) {
                throw new IOException("Buffer offset going over buffer end");
            }

            // If all bytes were consumed
            if (mBufferLength == 0) {
                notifyAllDataConsumed();
            }
        }

        // Masking makes byte 0xFF return 255 rather than -1, which means end of stream.
        return result & 0xFF;
    }

    @Override
    public int read(byte[] byteBuffer) throws IOException {
        return read(byteBuffer, 0, byteBuffer.length);
    }

    @Override
    public int read(byte[] byteBuffer, int byteOffset, int byteCount) throws IOException {
        // A zero-length read throws here instead of returning 0.
        if (byteBuffer.length <= 0 || byteCount <= 0) {
            throw new IOException("Buffer or byte count is not at least 1");
        }

        if (byteBuffer.length < byteOffset + byteCount) {
            throw new IOException("Buffer smaller than byteOffset + byteCount");
        }

        waitForDataToConsume();

        if (mIsClosed) {
            return -1;
        }

        synchronized (this) {
            if (mAllDataReceived && mBufferLength <= 0) {
                return -1;
            }

            if (!mHasData || mBufferLength <= 0 || mBuffer == null || mBufferOffset < 0) {
                throw new IOException("Buffer empty");
            }

            // Example: a slot of 100 bytes at offset 10 read with a count of 64 copies bytes 10 to
            // 73 and leaves 36 bytes at 74. The next read of 64 copies those 36 and drains the
            // slot.
            final int copySize = Math.min(byteCount, mBufferLength);
            // Captured before notifyAllDataConsumed clears mBuffer, so the copy below still has
            // its source.
            final byte[] sourceBuffer = mBuffer;
            final int sourceOffset = mBufferOffset;

            // Limit buffer by buffer length
            mBufferLength -= copySize;

            if (mBufferLength < 0) {
                throw new IOException("Buffer underflow");
            }

            // Limit buffer remaining by buffer end
            mBufferOffset += copySize;

            if (mBufferLength > 0 && mBufferOffset + mBufferLength > mBuffer.length) {
                throw new IOException("Buffer offset going over buffer end");
            }

            // If all bytes are consumed
            if (mBufferLength == 0) {
                notifyAllDataConsumed();
            }

            if (sourceBuffer.length < sourceOffset + copySize) {
                throw new IOException("Copy logic error: source too small");
            }

            if (byteBuffer.length - byteOffset < copySize || byteCount < copySize) {
                throw new IOException("Copy logic error: destination too small");
            }

            // The copy still runs under this monitor. A producer woken by the drain cannot pass
            // its own synchronized checks, and so cannot return to reuse the array, until the copy
            // ends.
            System.arraycopy(sourceBuffer, sourceOffset, byteBuffer, byteOffset, copySize);
            return copySize;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        // mark/reset is not supported, see markSupported()
        throw new IOException("Unsupported operation");
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // The inherited skip reads through read, so skipping blocks and consumes data the same
        // way.
        return super.skip(byteCount);
    }

    /**
     * Returns when data is present, the stream is closed, or all data was received. An interrupt
     * is printed and the loop keeps waiting.
     */
    private void waitForDataToConsume() {
        while (!mIsClosed && !mAllDataReceived) {
            boolean hasData;
            synchronized (this) {
                hasData = mHasData;
            }
            if (hasData) {
                return;
            }
            try {
                synchronized (mEmptyBufferLock) {
                    mEmptyBufferLock.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by receive to block while the previous array is still being read. Returns as soon as
     * the slot is empty or the stream has ended or closed.
     */
    public void waitUntilAllDataConsumed() {
        while (!mIsClosed && !mAllDataReceived) {
            boolean hasData;
            synchronized (this) {
                hasData = mHasData;
            }
            if (!hasData) {
                break;
            }
            try {
                synchronized (mFullBufferLock) {
                    mFullBufferLock.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyAllDataConsumed() {
        // Called with the monitor held. Dropping the reference ends the stream's use of the
        // producer's array.
        mBuffer = null;
        mBufferLength = -1;
        mBufferOffset = -1;
        mHasData = false;
        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();
        }
    }

    /**
     * Wakes both sides so a blocked reader and a blocked producer recheck the flags.
     */
    private void notifyBufferLocks() {
        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();
        }
        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();
        }
    }

    public void receive(byte[] buffer, int offset, int length) {
        // Writing after the end was marked or after close throws. A close that happens during the
        // wait below drops the data silently instead.
        if (mAllDataReceived || mIsClosed) {
            throw new IllegalStateException("Writing to stream after it has been closed, mAllDataReceived: " + mAllDataReceived + ", mIsClosed: " + mIsClosed);
        }

        waitUntilAllDataConsumed();

        if (mIsClosed) {
            // Do not accept more bytes when stream has been closed
            return;
        }

        if (mAllDataReceived) {
            throw new IllegalStateException("Writing to stream after it has been closed");
        }

        if (offset + length > buffer.length) {
            throw new IllegalArgumentException("Offset + length is longer than actual byte buffer");
        }

        synchronized (this) {
            // A slot still held here means a second producer filled it after the wait.
            if (mBuffer != null || mHasData) {
                throw new IllegalStateException("Buffer is not null, maybe stream is written to from two threads");
            }

            mBuffer = buffer;
            mBufferOffset = offset;
            mBufferLength = length;
            mHasData = true;
        }

        // Wakes a reader blocked in waitForDataToConsume.
        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();
        }
    }

}
