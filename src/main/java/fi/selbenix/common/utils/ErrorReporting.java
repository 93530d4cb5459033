package fi.selbenix.common.utils;

/**
 * Implement this interface in your app if you want to be able to do your own error reporting.
 */
public interface ErrorReporting {
    /**
     * Called when a logging breadcrumb is made.
     *
     * @param message
     *     Breadcrumb message
     */
    void addBreadcrumb(String message);

    /**
     * Called when an error is detected.
     *
     * @param message
     *     Error message
     */
    void sendErrorReport(String message);

    /**
     * Called when an Exception is detected.
     *
     * @param throwable
     *     Exception
     */
    void sendErrorReport(Throwable throwable);
}
