package fi.selbenix.maggio.reader.util;

import android.os.StrictMode;

import fi.selbenix.maggio.reader.IssueReadingActivity;

public class PlatformUtils {

    /**
     * @return if the platform has KitKat or later.
     */
    public static boolean hasKitKat() {
        return true;
    }

    /**
     * @return if the platform has JellyBean or later.
     */
    public static boolean hasJellyBean() {
        return true;
    }

    /**
     * Sets StrictMode thread and VM policies that log all detected violations, flash the screen
     * on thread violations and allow at most one IssueReadingActivity instance.
     */
    public static void enableStrictMode() {
        final StrictMode.ThreadPolicy.Builder threadBuilder = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog();
        final StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog();
        // Thread violations also flash the screen. A second live IssueReadingActivity counts as a
        // VM violation and is logged.
        threadBuilder.penaltyFlashScreen();
        vmBuilder.setClassInstanceLimit(IssueReadingActivity.class, 1);
        StrictMode.setThreadPolicy(threadBuilder.build());
        StrictMode.setVmPolicy(vmBuilder.build());
    }
}
