/*
 * Boolean holder that a method can set, so the caller sees the change through the shared object.
 */
package fi.selbenix.common;

/**
 * Simple mutable boolean type
 */

public class MutableBoolean {

    public boolean mValue;

    public MutableBoolean(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        mValue = value;
    }
}
