/*
 * Orders the image variant names a device should request, starting with the one that best matches
 * the portrait screen size. The default configs run from largest to smallest, with m2017 in front
 * only when the canvas allows 4096-pixel bitmaps and the device meets its requirements.
 * buildVariantList keeps m2017 first, finds the primary variant with getPrimaryVariantIndex, and
 * appends smaller and then larger variants.
 */
package fi.selbenix.maggio.reader.model;

import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariantConfigurator {

    // Static methods
    public static int getPrimaryVariantIndex(int desiredWidth, int desiredHeight, List<VariantConfig> variantConfigs) {
        int index = -1;
        for (int i = 0; i < variantConfigs.size(); i++) {
            VariantConfig testVariantConfig = variantConfigs.get(i);
            boolean equalWidthAndHeight = (testVariantConfig.width == desiredWidth && testVariantConfig.height == desiredHeight);
            boolean wideOrNarrowButNotBoth = ((testVariantConfig.width >= desiredWidth) ^ (testVariantConfig.height >= desiredHeight));
            boolean narrowAndShort = (testVariantConfig.width < desiredWidth && testVariantConfig.height < desiredHeight);

            if (equalWidthAndHeight || wideOrNarrowButNotBoth) {
                index = i;
                break;
            } else if (!narrowAndShort) {
                continue;
            }

            index = i;
            if (index > 0) {
                index -= 1;
            }
            break;
        }

        return index;
    }

    public static boolean isM2017Eligible(boolean deviceMeetsM2017Requirements) {
        // Requires a maximum canvas bitmap size of at least 4096.
        boolean bitmapHeightSupported = MaggioGlobals.CANVAS.getMaxBitmapSize() >= 4096;
        return bitmapHeightSupported && deviceMeetsM2017Requirements;
    }

    public static String[] getVariantNamesFromConfigs(List<VariantConfig> variantConfigs) {
        String[] resultArray = new String[variantConfigs.size()];
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = variantConfigs.get(i).name;
        }
        return resultArray;
    }

    /**
     * Largest first, as getPrimaryVariantIndex expects; buildVariantList finds m2017 only at index
     * 0.
     */
    public static List<VariantConfig> getDefaultVariantConfigs(boolean deviceMeetsM2017Requirements) {
        List<VariantConfig> defaultVariantConfigs = new ArrayList<>();
        if (isM2017Eligible(deviceMeetsM2017Requirements)) {
            defaultVariantConfigs.add(new VariantConfig(1536, 2048, "m2017"));
        }
        defaultVariantConfigs.add(new VariantConfig(1600, 2390, "android_webp_1600"));
        defaultVariantConfigs.add(new VariantConfig(1200, 1654, "android_webp_1200"));
        defaultVariantConfigs.add(new VariantConfig(1080, 1665, "android_webp_1080"));
        defaultVariantConfigs.add(new VariantConfig(800, 1147, "android_webp_800"));
        defaultVariantConfigs.add(new VariantConfig(720, 1110, "android_webp_720"));
        defaultVariantConfigs.add(new VariantConfig(600, 891, "android_webp_600"));
        defaultVariantConfigs.add(new VariantConfig(540, 832, "android_webp_540"));
        defaultVariantConfigs.add(new VariantConfig(480, 672, "android_webp_480"));
        return defaultVariantConfigs;
    }

    /**
     * Reads index 0, so an empty list throws. Example for 700x1000 with m2017: m2017, then 720,
     * 600, 540, 480, then 800, 1080, 1200, 1600.
     */
    public static List<VariantConfig> buildVariantList(int expectedWidth, int expectedHeight, List<VariantConfig> defaultVariantConfigs) {
        List<VariantConfig> fallbackVariantOrder = new ArrayList<>();

        // If we are M2017-eligible, then M2017 should be first on the list.  This will cause the m2017 variant to be
        // tried first.  If it is present, then it will be used first.
        if (defaultVariantConfigs.get(0).name.equals("m2017")) {
            fallbackVariantOrder.add(defaultVariantConfigs.get(0));
            defaultVariantConfigs = new ArrayList<>(defaultVariantConfigs); // Create a new list that we can modify.
            defaultVariantConfigs.remove(0);
        }


        int primaryVariantIndex = getPrimaryVariantIndex(expectedWidth, expectedHeight, defaultVariantConfigs);
        if (primaryVariantIndex == -1) {
            // Every variant is larger than wanted, so smallest comes first. The reverse is in
            // place, so without an m2017 entry it reorders the caller's list.
            Collections.reverse(defaultVariantConfigs);
            fallbackVariantOrder.addAll(defaultVariantConfigs);
            return fallbackVariantOrder;
        }

        // Start at the primary variant and continue with the smaller ones, then the larger ones from smallest up.
        fallbackVariantOrder.addAll(defaultVariantConfigs.subList(primaryVariantIndex, defaultVariantConfigs.size()));
        if (primaryVariantIndex > 0) {
            // Reversing this subList view also reorders the front of defaultVariantConfigs; the
            // tail is already copied, so the result is unaffected.
            List<VariantConfig> reverseVariantConfigs = defaultVariantConfigs.subList(0, primaryVariantIndex);
            Collections.reverse(reverseVariantConfigs);
            fallbackVariantOrder.addAll(reverseVariantConfigs);
        }

        return fallbackVariantOrder;
    }

    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayResolution res = new DisplayResolution(wm.getDefaultDisplay(), context);
        // The result of loading the native libraries is used as the m2017 requirement flag.
        boolean deviceMeetsM2017Requirements = IssueRenderingLifecycle.loadNativeLibraries();

        return buildPrioritizedSupportedVariantsList(res.portraitScreenWidth, res.portraitScreenHeight, deviceMeetsM2017Requirements);
    }

    public static String[] buildPrioritizedSupportedVariantsList(int desiredWidth, int desiredHeight, boolean deviceMeetsM2017Requirements) {
        List<VariantConfig> defaultVariantConfigs = getDefaultVariantConfigs(deviceMeetsM2017Requirements);
        List<VariantConfig> variantConfigList = buildVariantList(desiredWidth, desiredHeight, defaultVariantConfigs);
        return getVariantNamesFromConfigs(variantConfigList);
    }

    // Nested classes
    public static class VariantConfig {
        /**
         * Pixel size of a variant and the name returned to callers.
         */
        public final int width;
        public final int height;
        public final String name;

        public VariantConfig(int width, int height, String name) {
            this.width = width;
            this.height = height;
            this.name = name;
        }
    }
}
