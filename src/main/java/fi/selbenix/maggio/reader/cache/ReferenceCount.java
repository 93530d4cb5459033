/*
 * ImageCache uses it so that a bitmap shared by the cache and its readers is recycled only after
 * all of them have released it.
 */
package fi.selbenix.maggio.reader.cache;

/**
 * Counts the holders of a shared object. It starts with one reference, held by its creator; when
 * the last reference is released the release action runs once, and the object must not be used
 * afterwards.
 */
public class ReferenceCount<T> {
    public interface ReleaseAction<T> {
        void onReleased(T object);
    }

    public final T mObject;
    public final ReleaseAction<T> mReleaseAction;
    public int mCount = 1;

    public ReferenceCount(T object, ReleaseAction<T> releaseAction) {
        mObject = object;
        mReleaseAction = releaseAction;
    }

    public T getObject() {
        return mObject;
    }

    public synchronized void retain() {
        // Bringing back a count that has already reached zero is refused, since the release action
        // may already have run.
        if (mCount <= 0) {
            throw new IllegalStateException("Retaining a released object " + mObject);
        }
        mCount++;
    }

    public void release() {
        boolean released;
        synchronized (this) {
            if (mCount <= 0) {
                throw new IllegalStateException("Releasing a released object " + mObject);
            }
            mCount--;
            released = mCount == 0;
        }
        // The action runs outside the lock, and only on the thread whose release brought the count
        // to zero.
        if (released && mReleaseAction != null) {
            mReleaseAction.onReleased(mObject);
        }
    }
}
