package fi.selbenix.maggio.library;

/**
 * An exception subclass that we can use for logging when we don't have an exception we want to log
 */
public class LoggingThrowable extends Throwable {
	/**
	 * The message names the source exception's class and text, or says "(no exception)" when there
	 * is none.
	 */
	public LoggingThrowable(String message, Throwable sourceThrowable) {
		super(message + (sourceThrowable != null ?
				" (" + sourceThrowable.getClass().toString() + ": " + sourceThrowable.getMessage() + ")"
				: " (no exception)"));

		// Put the original exception's stack trace as this logging throwable's stack trace, so that the stack trace remains useful
		if (sourceThrowable != null) {
			setStackTrace(sourceThrowable.getStackTrace());
		} else {
			// With no source, the stack trace is captured here, so it points at the code that
			// created this throwable.
			setStackTrace(new Throwable().getStackTrace());
		}
	}
}
