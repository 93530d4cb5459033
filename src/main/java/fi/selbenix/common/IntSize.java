/*
 * Width and height pair in int units, mutable through its public fields and setSize, that can be
 * compared, hashed and written to a Parcel. scaleSizeToMaxSize shrinks one size to fit inside
 * another and writes the result into a third instance that the caller provides.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

public class IntSize implements Parcelable {
    public int width;
    public int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Scale to size while maintaining aspect ratio, if size is greater than maxSize.
     */
    public static void scaleSizeToMaxSize(IntSize size, IntSize maxSize, IntSize scaledSize) {
        // Both dimensions are read into locals before scaledSize is written, so scaledSize may be
        // the same object as size. Width is clamped first, then height, and each step keeps the
        // ratio and truncates toward zero. For example, 2000x1000 into 1000x1000 gives 1000x500,
        // and 800x1600 gives 500x1000. Sizes already within maxSize pass through unchanged.
        int width = size.width;
        int height = size.height;
        if (width > maxSize.width) {
            height = (int) ((float) (height * maxSize.width) / (float) width);
            width = maxSize.width;
        }
        if (height > maxSize.height) {
            width = (int) ((float) (width * maxSize.height) / (float) height);
            height = maxSize.height;
        }

        scaledSize.setSize(width, height);
    }

    public IntSize copy() {
        return new IntSize(this.width, this.height);
    }

    /**
     * This is an overload, not an override of Object.equals: it compares against loose values
     * without allocating an IntSize.
     */
    public boolean equals(int width, int height) {
        return this.width == width && this.height == height;
    }

    @Override
    public int hashCode() {
        // Width goes into the high decimal digits, so 1920x1080 hashes to 192001080, and equal
        // sizes hash equally.
        return this.width * 100000 + this.height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString(){
        return "IntSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads width and then height.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public IntSize(Parcel in) {
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
        @Override
        public IntSize createFromParcel(Parcel in) {
            return new IntSize(in);
        }

        @Override
        public IntSize[] newArray(int size) {
            return new IntSize[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || IntSize.class != o.getClass()) { return false; }
        final IntSize intSize = (IntSize) o;
        if (this.width != intSize.width) { return false; }
        if (this.height != intSize.height) { return false; }
        return true;
    }
}
