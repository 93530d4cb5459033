/*
 * Debug logging helpers: named wall-clock timers, a recursive directory listing and a stack trace
 * dump. Timers live in a static HashMap created on the first start and shared by all callers.
 * startDurationTimer and endDurationTimer must be paired by token, and starting an existing token
 * again overwrites its start time.
 */
package fi.selbenix.common;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {

    public static Map<String, Long> sStartTimes;

    public static void startDurationTimer(String token) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap<>();
        }
        sStartTimes.put(token, new Date().getTime());
    }

    public static void endDurationTimer(String token) {

        if (sStartTimes != null && sStartTimes.containsKey(token)) {
            long now = new Date().getTime();
            long then = sStartTimes.get(token);
            long duration = now - then;

            // Removing the entry pairs each start with one end; a second end for the same token
            // logs a warning.
            sStartTimes.remove(token);

            // Milliseconds become seconds with three decimals, so 1234 ms logs as 1.234.
            double durationSecs = ((double) duration / (double) 1000);
            String logString = "Duration (" + token + "): " + String.format(Locale.ROOT, "%.3f", durationSecs);
            Log.log(5, logString, null, 1);
        } else {
            Log.warn("Timer not started for token: " + token);
        }
    }

    public static void printContentsOfDirectory(File dir) {
        if (!dir.exists()) {
            Log.warn("Directory '" + dir.getPath() + "' does not exist.");
            return;
        }
        File[] fileList = dir.listFiles();
        for (File file : fileList) {
            // Directories are printed with a trailing slash and then recursed into; files are
            // printed with their size in bytes.
            if (file.isDirectory()) {
                Log.debug(file.getAbsolutePath() + "/");
                printContentsOfDirectory(file);
            } else {
                Log.debug(file.getAbsolutePath() + ": " + file.length());
            }
        }
    }

    public static void printStackTrace() {
        printStackTrace(5);
    }

    public static void printStackTrace(int level) {
        StackTraceElement[] all = (new Throwable()).getStackTrace();
        // Index 0 is this method's own frame, where the Throwable was created, so it is dropped.
        StackTraceElement[] filtered = Arrays.copyOfRange(all, 1, all.length);

        Log.log(level, "--- Begin stack trace ---", null);

        for (StackTraceElement e : filtered) {
            Log.log(level, e.toString(), null);
        }

        Log.log(level, "--- End stack trace ---", null);
    }
}
