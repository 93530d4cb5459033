/*
 * Cleanup helpers that ignore null arguments and log failures from close or AtomicFile.failWrite
 * instead of propagating them.
 */
package fi.selbenix.maggio.reader.util;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;

import java.io.Closeable;
import java.io.FileOutputStream;

public class IOUtils {
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                Log.error("unexpected error from close", e);
                throw e;
            } catch (Exception e) {
                Log.warn("exception during close", e);
            }
        }
    }

    public static void failSilently(AtomicFile atomicFile, FileOutputStream outputStream) {
        if (atomicFile != null) {
            try {
                // failWrite discards the unfinished write to the AtomicFile.
                atomicFile.failWrite(outputStream);
            } catch (Exception e) {
                Log.warn("exception during failWrite", e);
            }
        }
    }
}
