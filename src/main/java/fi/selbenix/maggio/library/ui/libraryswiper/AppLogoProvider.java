/*
 * Loads the app logo and the tab-navigator logo from the current asset pack once, when
 * constructed, and hands them out through nullable getters. Without an asset pack both stay null.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;

public final class AppLogoProvider {

    // Member variables:

    public Drawable appLogoDrawable;
    public Drawable appLogoDrawableForMenuTabNavigator;

    // Public methods:

    public AppLogoProvider() {
        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
        if (assetPack != null) {
            appLogoDrawable = assetPack.getDrawable("AppLogo-48h.png");
            appLogoDrawableForMenuTabNavigator = assetPack.getDrawable("TabBarAppLogo.png");
            // When the pack has no TabBarAppLogo.png, the tab navigator reuses the 48h logo, so it
            // is null only when that logo is null too.
            if (appLogoDrawableForMenuTabNavigator == null) {
                appLogoDrawableForMenuTabNavigator = appLogoDrawable;
            }
        }
    }

    @Nullable
    public Drawable getAppLogoDrawable() {
        return appLogoDrawable;
    }

    @Nullable
    public Drawable getAppLogoDrawableForMenuTabNavigator() {
        return appLogoDrawableForMenuTabNavigator;
    }
}
