/*
 * Static utilities for Android display metrics, intent resolution, Java serialization, file I/O,
 * gzip, SHA-256 hex digests, JSON file loading and time. Most file and serialization helpers catch
 * every exception, log it and return null or false instead of throwing, so callers must check
 * results. The display helpers all read the DisplayMetrics of the given context's resources, and
 * several build on convertDpToPixels or getDeviceDpi. The JSON loaders go through
 * loadStringFromDisk, and the string hash goes through the byte hash and bytesToHexString.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

    public static float convertDpToPixels(Context context, float dp) {
        // Multiplies dp by the display density, so 16 dp at density 2.0 gives 32.0 px; the result
        // is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float convertPixelsToDp(Context context, float px) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // Inverse of convertDpToPixels: 32 px at density 2.0 gives 16.0 dp. It uses the density
        // value, not the measured physical dpi.
        return  px / m.density;
    }

    public static float getDeviceDpi(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Averages the measured horizontal and vertical physical dpi, so 400 and 404 give 402.0.
        // These measured values can differ from the density used by the dp helpers.
        return (dm.xdpi + dm.ydpi) / 2;
    }

    public static float getDisplayDpiScale(Context context) {
        // Scale relative to the 160 dpi baseline of Android's dp unit, so 320 dpi gives 2.0;
        // unlike getDisplayDensityScale it uses measured dpi.
        return getDeviceDpi(context) / 160.0f;
    }

    public static float getDisplayDensityScale(Context context) {
        // Converting one dp yields the density factor itself, for example 2.625 on a display with
        // that density.
        return convertDpToPixels(context, 1);
    }

    public static int getDisplayDpiScaleCeiled(Context context) {
        float dpiScale = getDisplayDpiScale(context);
        // Rounds the dpi scale up and never returns less than 1: 2.1 gives 3, and 0.75 gives 1.
        return Math.max((int)Math.ceil(dpiScale), 1);
    }

    public static IntSize getDisplayResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new IntSize(dm.widthPixels, dm.heightPixels);
    }

    public static IntSize getDisplayResolutionDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by density and rounded to the nearest int: 1080 px at density 2.625 is
        // 411.43, giving 411.
        return new IntSize(
                Math.round((float) dm.widthPixels / dm.density),
                Math.round((float) dm.heightPixels / dm.density)
        );
    }

    // return a square resolution, with the max of the width or height
    public static IntSize getSquaredMaxDisplayResolutionDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: 1080 x 2340 px at density 2.625 gives 2340 / 2.625 = 891.43, rounded to 891, so
        // the result is 891 x 891.
        int max = (int)Math.round((float) Math.max(dm.widthPixels, dm.heightPixels) / dm.density);
        return new IntSize(max, max);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = null;
        if (packageManager != null) {
            // MATCH_DEFAULT_ONLY limits matches to activities accepting CATEGORY_DEFAULT, the ones
            // an implicit startActivity could pick.
            list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        // A missing package manager and an empty match list both mean unavailable.
        return list != null && list.size() > 0;
    }

    public static byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Uses standard Java serialization, so the object graph must be Serializable; any
            // failure, including NotSerializableException, is logged and yields null.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    public static Object deserialize(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Returns a plain Object for the caller to cast; a null, corrupt or truncated array,
            // or an unknown class, gives null instead of an exception.
            return ois.readObject();
        } catch (Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    public static byte[] loadBytesFromDisk(File file) {
        try {
            Log.verbose("Loading " + file.getPath());
            // Reads the whole file into memory; a missing or unreadable file is logged and gives
            // null.
            return FileUtils.readFileToByteArray(file);
        } catch (Exception e) {
            Log.debug(e);
        }
        return null;
    }

    /**
     * Helper that writes an array of bytes to a file atomically. After a successfull call the file
     * will either contain all the previous bytes or the new bytes, never some combination of
     * the two.
     *
     * @param file File to write to
     * @param bytes Byte array to write to the file
     * @return true on success
     */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        // AtomicFile gives the all-or-nothing guarantee: finishWrite commits the new bytes, while
        // failWrite discards the partial write so the previous contents remain.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream fos = null;
        try {
            Log.verbose("Saving to " + file.getPath());
            fos = atomicFile.startWrite();
            fos.write(bytes);
            atomicFile.finishWrite(fos);
            return true;
        } catch(Exception e) {
            Log.error(e);
            try {
                // Also called when startWrite itself threw and fos is still null; an error from
                // this cleanup is only logged, and the method still returns false.
                atomicFile.failWrite(fos);
            }
            catch (Exception e2) {
                Log.error(e2);
            }
        }
        return false;
    }

    public static boolean saveStringToDisk(File file, String data) {
        // Encodes with the platform default charset, which is also what loadStringFromDisk decodes
        // with, so the two round-trip.
        return saveBytesToDisk(file, data.getBytes());
    }

    public static String loadStringFromDisk(File file) {
        try {
            Log.verbose("Loading " + file.getPath());
            // Decodes with the platform default charset; a missing or unreadable file gives null.
            return FileUtils.readFileToString(file);
        } catch (Exception e) {
            Log.debug(e.toString());
        }
        return null;
    }

    public static boolean copyFile(File source, File dest) {
        try {
            Log.verbose("Copying " + source.getPath() + " to " + dest.getPath());
            // FileUtils creates missing parent directories of dest and overwrites an existing dest
            // file; any failure returns false.
            FileUtils.copyFile(source, dest);
            return true;
        } catch (Exception e) {
            Log.debug(e.toString());
            return false;
        }
    }

    public static boolean copyDirectory(File source, File dest) {
        try {
            Log.verbose("Copying directory " + source.getPath() + " to " + dest.getPath());
            // Copies the whole tree; unlike copyFile and deleteDirectory, a failure here is logged
            // at error level.
            FileUtils.copyDirectory(source, dest);
            return true;
        } catch (Exception e) {
            Log.error(e.toString());
            return false;
        }
    }

    public static boolean deleteDirectory(File directory) {
        try {
            Log.verbose("Deleting directory " + directory.getPath());
            // Removes the directory and everything under it; a directory that does not exist
            // counts as success, since FileUtils then returns without error.
            FileUtils.deleteDirectory(directory);
            return true;
        } catch (Exception e) {
            Log.debug(e.toString());
            return false;
        }
    }

    /**
     * Will delete the given directory asynchronously by first attempting to move the directory
     * to a temporary location, and then delegating the actual deletion to executor.
     *
     * @param directory Directory to be deleted
     * @param tmpDir Temporary directory for the directory, should be a writable location
     * @param executor Will delete the directory in executor's background
     */
    public static final void deleteDirectoryInBackground(File directory, File tmpDir, Executor executor) {
        try {
            // createTempFile reserves a unique name inside tmpDir by creating an empty file;
            // deleting it frees that name to serve as the rename target.
            File actualDir = File.createTempFile("directory", "", tmpDir);
            actualDir.delete();

            // Renaming frees the original path at once while the slow recursive delete runs later;
            // renameTo reports failure by returning false rather than throwing.
            final boolean moved = directory.renameTo(actualDir);
            if (moved) {
                final File tmpDirectory = actualDir;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Up to three attempts on the executor thread, stopping at the first
                        // success and logging each failure.
                        final int deleteTries = 3;
                        for (int i = 0; i < deleteTries; i++) {
                            if (deleteDirectory(tmpDirectory)) {
                                return;
                            }
                            Log.error("Failed deleting directory '" + tmpDirectory + "'.");
                        }
                    }
                });
            } else {
                Log.error("Moving directory to temp location failed. Directory '" +
                          directory.getAbsolutePath() + "', temp location '" + actualDir.getAbsolutePath() + "'.");
                // If the move failed, deletion runs synchronously on the calling thread with the
                // same three attempts, so this call can block.
                for (int i = 0; i < 3; ++i) {
                    if (deleteDirectory(directory)) {
                        return;
                    }
                    Log.error("Failed deleting directory '" + directory.getAbsolutePath() + "'.");
                }
            }
        } catch (Exception e) {
            // Errors from creating the temp file, such as an unwritable tmpDir, end here before
            // any deletion, leaving the directory in place.
            Log.error("Deleting directory failed.", e);
        }
    }

    public static byte[] getGzippedBytes(byte[] uncompressed) {
        GZIPOutputStream gzipOutputStream = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(bos);
            gzipOutputStream.write(uncompressed);
            gzipOutputStream.flush();
            // Closing finishes the gzip stream and writes its trailer, which must happen before
            // toByteArray or the output would be incomplete; nulling the reference stops the
            // finally block closing it again.
            gzipOutputStream.close();
            gzipOutputStream = null;
            return bos.toByteArray();
        } catch(Exception e) {
            Log.error(e);
        }
        finally {
            // Only reached with a non-null stream when write or flush threw; the stream is closed
            // and the method returns null.
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
        return null;
    }

    public static String sha256Hash(String message) {
        try {
            // Hashes the UTF-8 bytes and returns 64 lowercase hex characters, since SHA-256 yields
            // 32 bytes.
            byte[] bytes = message.getBytes("UTF-8");
            byte[] hash = sha256Hash(bytes);
            String hex = bytesToHexString(hash);
            return hex;
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static byte[] sha256Hash(byte[] message) {
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(message);
            hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked so callers need no handler for it.
            throw new RuntimeException(e);
        }
        return hash;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x on a byte prints two lowercase hex digits and treats negatives as unsigned: 10
            // gives 0a and -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static long getFolderSize(File directory) {
        long length = 0;
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so such input
        // counts as size 0.
        if (files == null) {
            return length;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            // Files add their byte length and other entries are summed recursively: a 100-byte
            // file plus a subdirectory holding a 50-byte file gives 150.
            if (file.isFile())
                length += file.length();
            else
                length += getFolderSize(file);
        }
        return length;
    }

    public static JSONArray loadJsonArray(File configFile) {
        // Returns null in three cases, each with its own warning: missing file, unreadable file,
        // or text that is not a JSON array.
        if (!configFile.exists()) {
            Log.warn("File does not exist: " + configFile.toString());
            return null;
        }

        String configData = loadStringFromDisk(configFile);

        if (null == configData) {
            Log.warn("Could not load file: " + configFile.toString());
            return null;
        }

        JSONArray config = null;

        try {
            config = new JSONArray(configData);
        } catch (JSONException e) {
            Log.warn("Could not parse JSON from file: " + configFile);
            Log.warn(e);
        }

        return config;
    }

    public static String loadRawStringResource(Context context, int id) {
        Resources r = context.getResources();
        InputStream is = r.openRawResource(id);
        // Reads with the platform default charset and rebuilds lines with \n, so \r\n endings
        // become \n and every line, including the last, ends with \n: a\r\nb yields a\nb\n.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (Exception e) {
            Log.error(e);
            // A read error discards the partial text and returns null.
            return null;
        }
        return sb.toString();
    }

    public static JSONObject loadJsonObject(File configFile) {
        // Same three null outcomes as loadJsonArray, but the top-level value must be a JSON
        // object.
        if (!configFile.exists()) {
            Log.warn("File does not exist: " + configFile.toString());
            return null;
        }

        String configData = loadStringFromDisk(configFile);

        if (null == configData) {
            Log.warn("Could not load file: " + configFile.toString());
            return null;
        }

        JSONObject config = null;

        try {
            config = new JSONObject(configData);
        } catch (JSONException e) {
            Log.warn("Could not parse JSON from file: " + configFile);
            Log.warn(e);
        }

        return config;
    }

    /**
     * Bounds the given value to given min/max values. I.e. the result will be in the range
     * [min, max].
     *
     * @param val input value
     * @param min minimum output value
     * @param max maximum output value
     * @return bounded value
     */
    public static int clamp(int val, int min, int max) {
        // Example: clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; if min exceeds max, min
        // wins, so clamp(5, 10, 0) gives 10.
        return Math.max(min, Math.min(max, val));
    }

    public static long getDateAsSeconds() {
        return getDateAsSeconds(new Date());
    }

    public static long getDateAsSeconds(Date date) {
        // Integer division truncates the milliseconds, so 1699 ms after the epoch gives 1.
        return date.getTime() / 1000;
    }
}
