/*
 * Translates fixed English labels from login view data into localized strings. The single enum
 * instance builds an exact-match table from label text to string resource ids once, and reads the
 * locale context from the holder at that time; getResourceString looks labels up in that table.
 */
package fi.selbenix.maggio.library.util;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {
    INSTANCE;

    public final LocaleContext mLocaleContext;

    public final Map<String, Integer> mStringMap;

    UiStringMapper() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

        // Map English UI strings to the localizable strings defined in resources.
        mStringMap = new HashMap<>();
        // Keys match case-sensitively, so both capitalisations of the sign-in label are listed and
        // map to the same resource.
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    /**
     * Null returns null. A mapped label such as "Password" becomes the localized ui_login_password
     * text, while any exception from the lookup, such as for an unmapped label with no id, is
     * swallowed and leaves the label unchanged.
     */
    public String getResourceString(String s) {
        if (s == null) {
            return null;
        }
        try {
            s = mLocaleContext.getString(mStringMap.get(s));
        } catch (Exception e) {
            // Unmapped strings are returned unchanged.
        }
        return s;
    }
}
