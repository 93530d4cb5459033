/*
 * Describes one login screen section: its texts, buttons, input fields, a url, an optional
 * external authenticator name and optional button colors. The raw type string from the
 * configuration is resolved into the Type enum, and the title string resource is derived from that
 * type. The color getters pass the stored hex strings to ColorUtils for conversion.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.utils.ColorUtils;

import java.util.Arrays;

/**
 * This class represents an item in Login Settings that presents login that can be a generic data
 * consent or actual form for login.
 */
public class LoginViewItem {
    public String title;
    public String subtitle;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;
    public String type;
    public String description;

    @SerializedName("button_background_color") public String buttonBackgroundColor; // RGB Hex String.
    @SerializedName("button_text_color") public String buttonTextColor; // RGB Hex String.
    @SerializedName("external_authenticator") public String externalAuthenticator;

    /**
     * Returns an integer representing the color. See {@link ColorUtils#colorFromRGBHexString(String)} for details.
     */
    public int getButtonBackgroundColor() {
        return ColorUtils.colorFromRGBHexString(buttonBackgroundColor);
    }

    /**
     * Returns an integer representing the color. See {@link ColorUtils#colorFromRGBHexString(String)} for details.
     */
    public int getButtonTextColor() {
        return ColorUtils.colorFromRGBHexString(buttonTextColor);
    }

    /**
     * The values resolved from the raw type string; INVALID covers any string not listed in
     * getType.
     */
    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN,
    }

    /**
     * Compares the exact, case-sensitive type string against known values; for example "Sign_In"
     * gives INVALID. Both "external_url" and "external_browser" map to EXTERNAL_BROWSER. type must
     * not be null because equals is called on it.
     */
    public Type getType() {
        if (type.equals("register")) {
            return Type.REGISTER;
        } else if (type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        } else if (type.equals("sign_in")) {
            return Type.SIGN_IN;
        } else if (type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        } else if (type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        } else if (type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        } else {
            return Type.INVALID;
        }
    }

    /**
     * Only the SIGN_IN, REGISTER and FORGOT_PASSWORD types have a built-in button title. Every
     * other type, including INVALID, returns -1, so callers need another label source, such as
     * title or the button labels. Each branch calls getType() again.
     */
    public int getResourceId() {
        if (getType() == Type.SIGN_IN) {
            return R.string.ui_button_title_sign_in;
        } else if (getType() == Type.REGISTER) {
            return R.string.ui_button_title_register;
        } else if (getType() == Type.FORGOT_PASSWORD) {
            return R.string.ui_button_title_forgot_password;
        } else {
            return -1;
        }
    }

    /**
     * Only the background color is checked, so an item that sets a text color without a background
     * color counts as having no custom colors.
     */
    public boolean hasCustomButtonColors() {
        return buttonBackgroundColor != null;
    }

    @Override
    public String toString() {
        return "LoginViewItem{" +
               "title='" + title + '\'' +
               ", subtitle='" + subtitle + '\'' +
               ", buttons=" + Arrays.toString(buttons) +
               ", fields=" + Arrays.toString(fields) +
               ", url='" + url + '\'' +
               ", type='" + type + '\'' +
               '}';

    }

}
