/*
 * Holder for one replaceable value, so a method can pass a result back through an argument.
 */
package fi.selbenix.common;

public class Mutable<T> {

    public T mValue;

    public Mutable() {
    }

    public Mutable(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}
