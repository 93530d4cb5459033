/*
 * Static logging front end. Each overload maps to a numeric level, messages whose level is above
 * the global level field are dropped, and the rest go to performLog. performLog prefixes the
 * caller's class, method, line and thread name, appends any throwable's stack trace, and writes
 * either to standard output or to android.util.Log under one fixed tag. The level and
 * useDefaultJavaLogging switches are shared static state read on every call.
 */
package fi.selbenix.common;

public class Log {

    /**
     * Lower numbers are more severe. A message is kept when its level is at or below Log.level.
     */
    public static class Level {

        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }

    /**
     * When true, performLog prints to standard output with a level name instead of calling
     * android.util.Log.
     */
    public static boolean useDefaultJavaLogging = false;
    /** Messages with a level above this value are not logged */
    public static int level = Level.WARN;

    /**
     * Lets a caller defer building the message string until the level check has passed.
     */
    public interface LogMessage {
        String message();
    }

    public static void error(String message, Throwable throwable) { log(Level.ERROR, message, throwable); }
    public static void warn(String message, Throwable throwable) { log(Level.WARN, message, throwable); }
    public static void error(Throwable throwable) { log(Level.ERROR, (String) null, throwable); }
    public static void warn(Throwable throwable) { log(Level.WARN, (String) null, throwable); }
    public static void debug(Throwable throwable) { log(Level.DEBUG, (String) null, throwable); }

    public static void error(LogMessage message) { log(Level.ERROR, message); }
    public static void warn(LogMessage message) { log(Level.WARN, message); }
    public static void info(LogMessage message) { log(Level.INFO, message); }
    public static void debug(LogMessage message) { log(Level.DEBUG, message); }
    public static void verbose(LogMessage message) { log(Level.VERBOSE, message); }

    /**
     * The level is checked before String.format, so a filtered message costs no formatting; log
     * repeats the same check afterwards.
     */
    public static void warn(String format, Object... args) {
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(format, args), null);
        }
    }

    public static void info(String format, Object... args) {
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(format, args), null);
        }
    }

    public static void debug(String format, Object... args) {
        if (isDebug()) {
            log(Level.DEBUG, String.format(format, args), null);
        }
    }

    public static void verbose(String format, Object... args) {
        if (level >= Level.VERBOSE) {
            log(Level.VERBOSE, String.format(format, args), null);
        }
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void verbose(String message) {
        log(Level.VERBOSE, message, null);
    }

    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    /**
     * A null LogMessage is dropped silently, whereas the String overloads turn a null message with
     * no throwable into "(null)". With level at WARN (3), an info message (4) returns here without
     * message() ever being called.
     */
    public static void log(int messageLevel, LogMessage message) {
        if (message == null) {
            return;
        } else if (messageLevel > level) {
            return;
        } else {
            performLog(messageLevel, message.message(), null, 0);
        }
    }

    public static void log(int messageLevel, String message, Throwable throwable) {
        if (message == null && throwable == null) {
            message = "(null)";
        }
        if (messageLevel > level) {
            return;
        } else {
            performLog(messageLevel, message, throwable, 0);
        }
    }

    /**
     * callFrameIndex shifts which stack frame performLog names as the caller, for callers that sit
     * behind extra wrapper methods.
     */
    public static void log(int messageLevel, String message, Throwable throwable, int callFrameIndex) {
        if (message == null && throwable == null) {
            message = "(null)";
        }
        if (messageLevel > level) {
            return;
        } else {
            performLog(messageLevel, message, throwable, callFrameIndex);
        }
    }

    public static void performLog(int messageLevel, String message, Throwable throwable, int callFrameIndex) {
        // Index 5 plus callFrameIndex skips the logging frames above the real caller. Adding or
        // removing a layer between the public method and performLog changes which method and line
        // the prefix reports.
        StackTraceElement callStack = Thread.currentThread().getStackTrace()[5 + callFrameIndex];
        String prefix = "[" + callStack.getClassName() + "." + callStack.getMethodName() + ":" + callStack.getLineNumber() + " (" + Thread.currentThread().getName() + ")]";

        if (throwable != null) {
            String stackTrace;

            try {
                stackTrace = android.util.Log.getStackTraceString(throwable);
            }
            catch (RuntimeException e) {
                // Fall back to the plain description if the stack trace can't be formatted
                stackTrace = throwable.toString();
            }

            // With no message, the stack trace alone becomes the message; otherwise the stack
            // trace follows the message after a comma.
            if (message == null) {
                message = stackTrace;
            } else {
                message = message + ", " + stackTrace;
            }
        }

        message = prefix + " " + message;

        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(messageLevel) + " " + message);
        } else {
            // A messageLevel outside 2 to 6 matches no case and writes nothing here, while the
            // standard output branch prints it as UNKNOWN.
            switch (messageLevel) {
                case Level.ERROR:
                    android.util.Log.e("RICHIE", message);
                    break;
                case Level.WARN:
                    android.util.Log.w("RICHIE", message);
                    break;
                case Level.INFO:
                    android.util.Log.i("RICHIE", message);
                    break;
                case Level.DEBUG:
                    android.util.Log.d("RICHIE", message);
                    break;
                case Level.VERBOSE:
                    android.util.Log.v("RICHIE", message);
            }
        }
    }

    /**
     * Supplies the level name that the standard output branch puts before each message.
     */
    public static String getLevelDescription(int level) {
        switch (level) {
            case Level.ERROR:
                return "ERROR";
            case Level.WARN:
                return "WARN";
            case Level.INFO:
                return "INFO";
            case Level.DEBUG:
                return "DEBUG";
            case Level.VERBOSE:
                return "VERBOSE";
            default:
                return "UNKNOWN";
        }
    }
}
