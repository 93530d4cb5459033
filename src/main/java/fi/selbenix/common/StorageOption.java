/*
 * Chooses where app files live: internal storage, or an app files directory on a removable,
 * non-emulated volume found through Context.getExternalFilesDirs. Each option maps to a stable int
 * through integerValue and enumValue. availableStorageOptions offers EXTERNAL only when
 * sdCardFilesDir finds such a directory.
 */
package fi.selbenix.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * Fixed ints for storing an option. enumValue reverses integerValue, so 1 reads back as
     * EXTERNAL.
     */
    public static final int INT_INTERNAL = 0;
    public static final int INT_EXTERNAL = 1;

    public int integerValue() {
        switch (this) {
            case INTERNAL:
                return INT_INTERNAL;
            case EXTERNAL:
                return INT_EXTERNAL;
            default:
                throw new IllegalStateException("Unknown value");
        }
    }

    public static StorageOption enumValue(int value) {
        switch (value) {
            case INT_INTERNAL:
                return INTERNAL;
            case INT_EXTERNAL:
                return EXTERNAL;
            default:
                // Any int other than 0 or 1 throws rather than falling back to a default.
                throw new IllegalArgumentException("Unknown value");
        }
    }

    public static StorageOption[] availableStorageOptions(Context context) {
        // INTERNAL always comes first in the result. EXTERNAL is added only when sdCardFilesDir
        // finds a directory at call time, so the result can differ between calls.
        boolean externalFilesDirNotAvailable = sdCardFilesDir(context) == null;
        return externalFilesDirNotAvailable
                ? new StorageOption[] { INTERNAL }
                : new StorageOption[] { INTERNAL, EXTERNAL };
    }

    /**
     * Looks for an app files dir on removable, non-emulated external storage.
     *
     * @return The files dir on the sd-card, or null if none was found.
     */
    public static File sdCardFilesDir(Context context) {
        // The platform returns one entry per storage volume, with null for a volume that is not
        // currently available, so null entries are skipped.
        for (File externalDir : context.getExternalFilesDirs(null)) {
            if (externalDir == null) {
                continue;
            }
            boolean removable = false;
            // A failing check is logged at WARN and counts as false, so that volume is not chosen.
            // The first volume that is both removable and not emulated is returned.
            try {
                removable = Environment.isExternalStorageRemovable(externalDir);
            } catch (Exception ex) {
                Log.warn(ex);
            }
            boolean emulated = false;
            try {
                emulated = Environment.isExternalStorageEmulated(externalDir);
            } catch (Exception ex) {
                Log.warn(ex);
            }

            if (removable && !emulated) {
                return externalDir;
            }
        }

        // Just return null to signal we didn't find any sdcard
        return null;
    }

    @SuppressLint("SdCardPath")
    public static String[] knownSdCardPaths() {
        // A new array is built on each call, so callers may change it. The SuppressLint annotation
        // silences lint's warning about hardcoded sdcard paths.
        return new String[] {
                "/storage/sdcard1",                     //Motorola Xoom
                "/storage/extsdcard",                   //Samsung SGS3
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",              //Samsung galaxy family
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",                //4.4.2 on CyanogenMod S3
                "/removable/microsd",                   //Asus transformer prime
                "/mnt/emmc",
                "/storage/external_SD",                 //LG
                "/storage/ext_sd",                      //HTC One Max
                "/storage/removable/sdcard1",           //Sony Xperia Z1
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",                             //Sony Xperia Z
                "/sdcard2",                             //HTC One M8
                "/storage/microsd",                     //ASUS ZenFone 2
                "/storage/extSdCard"
        };
    }
}
