/*
 * Turns an AppColorConfiguration into the colors and drawables the library UI uses, and applies
 * them to action bars and buttons. Most getters read straight through to the tab-bar, reader or
 * top-level color settings, while a few return fixed values. Button styling runs in three layers:
 * the normal and special entry points choose text and stroke colors, the four-argument
 * setButtonStyle turns the style into a fill, a stroke width and a rounded GradientDrawable, and
 * the static overload puts the background, text color and typeface on the button.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {

    /**
     * Not final and read on every call rather than cached, so assigning a new configuration
     * changes the results of all later calls.
     */
    public AppColorConfiguration mAppColorConfiguration;
    public final Resources mResources;

    public ColorConfiguration(Resources resources, AppColorConfiguration appColorConfiguration) {
        this.mResources = resources;
        this.mAppColorConfiguration = appColorConfiguration;
    }

    public int getColorPrimary() {
        // Gives the same value as getColorTabBarBackground.
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public int getColorPrimaryDark() {
        // Fixed black, whatever the configuration holds.
        return Color.BLACK;
    }

    public int getColorAccent() {
        return mAppColorConfiguration.getLibraryTintColor();
    }

    public int getSpreadSelectionFrameColor() {
        return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    public int getColorTabBarBackground() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public int getColorTabBarIndicator() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public int getColorTabBarNonSelectedTitles() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    public int getColorTabBarSelectedTitle() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    public void setActionBarStyle(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground()));
        Drawable backArrow = mResources.getDrawable(R.drawable.ic_arrow_back_black_24dp);
        if (backArrow != null) {
            // SRC_ATOP paints the accent color only where the arrow has alpha, so the arrow keeps
            // its shape and takes the accent color.
            backArrow.setColorFilter(getColorAccent(), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(backArrow);
        }
        final int textColor = getColorAccent();
        final SpannableString actionbarTitle = new SpannableString(actionBar.getTitle());
        // The span covers index 0 to the full length, so the whole title is drawn in the accent
        // color.
        actionbarTitle.setSpan(new ForegroundColorSpan(textColor), 0, actionbarTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(actionbarTitle);
    }

    public void setButtonStyleNormal(Button button, int style) {
        setButtonStyle(button, style, false);
    }

    public void setButtonSpecialStyle(Button button, int style) {
        setButtonStyle(button, style, true);
    }

    /**
     * Chooses purchase colors when special and primary colors otherwise. In border style the tint
     * color becomes the stroke. In fill style the background color is passed on as strokeColor,
     * and the next overload uses it as the fill. Example: special with a fill style gives the
     * purchase text color on a purchase-background fill.
     */
    private void setButtonStyle(Button button, int style, boolean special) {
        final int textColor = special ? mAppColorConfiguration.getPurchaseButtonTextColor() : mAppColorConfiguration.getPrimaryButtonTextColor();
        final int strokeColor;
        if (style == UiConfiguration.BUTTON_STYLE_BORDER) {
            strokeColor = special ? mAppColorConfiguration.getPurchaseButtonTintColor() : mAppColorConfiguration.getPrimaryButtonTintColor();
        } else {
            strokeColor = special ? mAppColorConfiguration.getPurchaseButtonBackgroundColor() : mAppColorConfiguration.getPrimaryButtonBackgroundColor();
        }
        setButtonStyle(button, style, textColor, strokeColor);
    }

    public void setButtonStyle(Button button, int style, int textColor, int strokeColor) {
        // Any style other than BUTTON_STYLE_BORDER counts as fill. Fill means a solid strokeColor
        // fill, a stroke width of 0 and a transparent stroke. Border means a transparent fill with
        // a stroke of dimension width in strokeColor.
        final boolean fill = style != UiConfiguration.BUTTON_STYLE_BORDER;
        final int fillColor = fill ? strokeColor : Color.TRANSPARENT;
        final float strokeWidth = fill ? 0 : mResources.getDimension(R.dimen.m_button_stroke_width);
        final Drawable background = createButtonBackground(mResources.getDimension(R.dimen.m_button_corner_radius), fillColor, strokeWidth, fill ? Color.TRANSPARENT : strokeColor);
        setButtonStyle(button, background, textColor);
        // Removing the state list animator drops state-driven animations, such as the elevation
        // change on press.
        button.setStateListAnimator(null);
    }

    public static void setButtonStyle(Button button, Drawable background, int textColor) {
        button.setBackground(background);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT);
        // With a null transformation method the label is shown exactly as set, so any all-caps
        // transformation from the theme no longer applies.
        button.setTransformationMethod(null);
    }

    public int getSelectionViewBackgroundColor() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public Drawable getMainLatestIssuesBackground() {
        final int[] colors = mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();
        // Two or more colors give a top-to-bottom gradient with card-radius corners. One color
        // gives a solid fill without rounded corners. An empty array gives a transparent fill.
        if (colors.length > 1) {
            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
            return gradientDrawable;
        } else if (colors.length > 0) {
            return new ColorDrawable(colors[0]);
        } else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public Drawable getSecondaryLatestIssuesBackground() {
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor());
    }

    public int getLatestIssuesNewsTitleColor() {
        return mAppColorConfiguration.getNewsTitleColor();
    }

    public int getLatestIssueBackground() {
        // Fixed transparent, whatever the configuration holds.
        return Color.TRANSPARENT;
    }

    public int getMainLatestIssuesIssueTitleColor() {
        // Same thumbnail title color as getSecondaryLatestIssuesIssueTitleColor.
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public int getMainLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    public int getSecondaryLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public int getSecondaryLatestIssuesTitleColor() {
        return mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    public int getSecondaryLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    public static Drawable createButtonBackground(float radius, int fillColor, float strokeWidth, int strokeColor) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        // The cast truncates the width, so 1.5 px becomes a 1 px stroke and anything below 1
        // becomes no stroke.
        drawable.setStroke((int)strokeWidth, strokeColor);
        return drawable;
    }

    public int getLibraryBackgroundColor() {
        return mAppColorConfiguration.getLibraryBackgroundColor();
    }

    public boolean normalButtonIsSolid() {
        // A background of 0, which is Color.TRANSPARENT, counts as not solid, and UiConfiguration
        // then picks the border style.
        return mAppColorConfiguration.getPrimaryButtonBackgroundColor() != 0;
    }

    public boolean specialButtonIsSolid() {
        return mAppColorConfiguration.getPurchaseButtonBackgroundColor() != 0;
    }

}
