/*
 * Holds the context, its resources, the color configuration and the app UI configuration, and
 * derives button styles and pixel sizes from them. Whether a button is filled or bordered depends
 * on whether the matching background color in ColorConfiguration is non-zero.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration {

    // Values of getButtonStyle()
    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;
    public final Context mContext;

    /**
     * SOURCE retention means the annotation only lets tools check that values are 0 or 1. Nothing
     * is enforced at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
    public @interface ButtonsStyle {}

    public final Resources mResources;
    public final ColorConfiguration mColorConfiguration;
    public final AppUiConfiguration mAppUiConfiguration;

    public UiConfiguration(@NonNull Context context, ColorConfiguration colorConfiguration,
            AppUiConfiguration appUiConfiguration) {
        mContext = context;
        mResources = context.getResources();
        mColorConfiguration = colorConfiguration;
        mAppUiConfiguration = appUiConfiguration;
    }

    public AppUiConfiguration getAppUiConfiguration() {
        return mAppUiConfiguration;
    }

    /**
     * Example: for a special button whose purchase background is 0, specialButtonIsSolid is false,
     * so this returns BUTTON_STYLE_BORDER.
     */
    public @ButtonsStyle int getButtonStyle(boolean specialButton) {
        return specialButton
                ? mColorConfiguration.specialButtonIsSolid()
                ? BUTTON_STYLE_FILL
                : BUTTON_STYLE_BORDER
                : mColorConfiguration.normalButtonIsSolid()
                     ? BUTTON_STYLE_FILL
                     : BUTTON_STYLE_BORDER;
    }

    public ColorConfiguration getColorsConfiguration() {
        return mColorConfiguration;
    }

    public float getTabBarSelectedIndicatorHeight() {
        // The configured height is in dp and is converted to pixels for this context's display
        // density.
        return Helpers.convertDpToPixels(mContext, mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
    }

}
