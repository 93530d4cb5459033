/*
 * Finds and loads an ad's fallback image from the ad's folder under adsDir. The file is named
 * default-portrait or default-landscape, with a png, jpg or jpeg extension matched without regard
 * to case. getPlaceholderImage locates the file and decodes it. getRectForDrawingPlaceholderImage
 * computes where to draw a bitmap so it covers a target rectangle, centered, keeping its aspect
 * ratio.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class PlaceholderImages {
    /**
     * Returns the first entry in listing order whose lowercased name matches, or null when the
     * folder or a match is missing.
     */
    public static File getPlaceholderImageFile(String adID, File adsDir, boolean portrait) {
        String placeholderFileName;
        if (portrait) {
            placeholderFileName = "default-portrait";
        } else {
            placeholderFileName = "default-landscape";
        }

        String[] extensions = {"png", "jpg", "jpeg"};
        File adDir = new File(adsDir, adID);
        if (!adDir.exists()) {
            Log.warn("Ad directory does not exist: " + adDir.getAbsolutePath());
            return null;
        }

        String foundFileName = null;
        for (File file : adDir.listFiles()) {
            // Locale.US keeps lowercasing independent of the device locale, such as the Turkish
            // dotted i.
            String fileName = file.getName().toLowerCase(Locale.US);
            for (String extension : extensions) {
                String placeholderFull = placeholderFileName + "." + extension;
                if (fileName.equals(placeholderFull)) {
                    // The real name is kept because file systems may be case-sensitive.
                    foundFileName = file.getName();
                    break;
                }
            }
            if (foundFileName != null) {
                break;
            }
        }
        if (foundFileName != null) {
            return new File(adDir, foundFileName);
        } else {
            return null;
        }
    }

    /**
     * Scales by the larger ratio, so the image covers the target and overflows, centered, on one
     * axis. Example: a 100×50 image in target (0,0,200,200) has xScale 2, yScale 4 and scale 4,
     * giving size 400×200 and x = (200 − 400) / 2 = −100, so the result is (−100, 0, 300, 200).
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap image, Rect targetRect) {
        double xScale = ((double) targetRect.width()) / image.getWidth();
        double yScale = ((double) targetRect.height()) / image.getHeight();
        double scale = Math.max(xScale, yScale);

        double scaledWidth;
        double scaledHeight;
        if (xScale > yScale) {
            scaledWidth = targetRect.width();
            scaledHeight = image.getHeight() * scale;
        } else {
            scaledWidth = image.getWidth() * scale;
            scaledHeight = targetRect.height();
        }
        int x = (int) (targetRect.left + (targetRect.width() - scaledWidth) / 2);
        int y = (int) (targetRect.top + (targetRect.height() - scaledHeight) / 2);

        return new Rect(x, y, (int) (x + scaledWidth), (int) (y + scaledHeight));
    }

    /**
     * Returns null when no file is found or it cannot be opened, and BitmapFactory also yields
     * null for data it cannot decode. RGB_565 decodes without alpha at two bytes per pixel.
     */
    public static Bitmap getPlaceholderImage(String adID, File adsDir, boolean portrait) {
        File placeholderImageFile = getPlaceholderImageFile(adID, adsDir, portrait);
        if (placeholderImageFile == null) {
            Log.warn("No placeholder image file found.");
            return null;
        }

        Log.info("Getting bitmap for '" + placeholderImageFile.getAbsolutePath() + "'.");

        InputStream inputStream = null;
        FileInputStream fileReader = null;
        try {
            try {
                fileReader = new FileInputStream(placeholderImageFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                Log.error(e);
                return null;
            }

            inputStream = new BufferedInputStream(fileReader);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            return bitmap;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

}
