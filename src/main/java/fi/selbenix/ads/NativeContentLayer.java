/*
 * Common contract for native ad layers: each can be disposed, and the IntDef groups give image
 * layers a scale type and a required screen orientation.
 */
package fi.selbenix.ads;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface NativeContentLayer {

    // Scale type for images layer
    @IntDef({ASPECT_FIT, ASPECT_FILL})
    @Retention(RetentionPolicy.SOURCE)
    @interface ScaleType {}
    int ASPECT_FIT = 0;
    int ASPECT_FILL = 1;


    // Required orientation for images
    @IntDef({BOTH, PORTRAIT, LANDSCAPE})
    @Retention(RetentionPolicy.SOURCE)
    @interface Orientation {}
    int BOTH = 0;
    int PORTRAIT = 1;
    int LANDSCAPE = 2;

    void dispose();
}
