package fi.selbenix.common.interfaces;

/**
 * Something started that can be stopped before it completes.
 */
public interface Cancelable {
    void cancel();
}
