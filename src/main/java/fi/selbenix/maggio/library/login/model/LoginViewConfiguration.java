/*
 * Holds the login screen setup as a list of items plus general information text, with field names
 * matching Gson's JSON keys. It can also be built in code as a single email-and-password sign-in
 * form. Lookup methods find an item by the type resolved from its type string, or check whether
 * the first item is a paywall sign-in. Each item's getType() call reads its type string, so every
 * item must have a non-null type before getItem or isPaywallSignInConfiguration is called.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.util.LocaleContext;

import java.util.Arrays;

/**
 * This class represents the LoginParameters that defines the Login Settings.
 */
public class LoginViewConfiguration {
    public LoginViewItem[] items;
    @SerializedName("generic_information_title") public String genericInformationTitle;
    @SerializedName("generic_information") public String genericInformation;
    public boolean legacy;

    /**
     * Builds a fallback configuration with one "sign_in" item: one "sign_in" button and two
     * fields, username then password, with localized labels. It leaves legacy false and the
     * information texts null.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        LoginViewConfiguration configuration = new LoginViewConfiguration();
        LoginViewItem item = new LoginViewItem();
        item.title = localeContext.getString(R.string.ui_action_sign_in);
        item.type = "sign_in";

        item.buttons = new LoginViewItemButton[1];
        item.buttons[0] = new LoginViewItemButton();
        item.buttons[0].action = "sign_in";
        item.buttons[0].name = "sign_in";
        item.buttons[0].label = localeContext.getString(R.string.ui_action_sign_in);

        item.fields = new LoginViewItemField[2];
        item.fields[0] = new LoginViewItemField();
        item.fields[0].name = LoginViewItemField.FIELD_USERNAME;
        item.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);
        item.fields[1] = new LoginViewItemField();
        item.fields[1].name = LoginViewItemField.FIELD_PASSWORD;
        item.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);
        configuration.items = new LoginViewItem[1];
        configuration.items[0] = item;
        return configuration;
    }

    /**
     * Goes through items in order and returns the first whose resolved type matches, or null if
     * none does. Since "external_url" and "external_browser" both resolve to EXTERNAL_BROWSER, a
     * search for that type returns whichever comes first. The items array must not be null.
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        for (LoginViewItem item : this.items) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return true iff the first item is paywall_sign_in type
     */
    public boolean isPaywallSignInConfiguration() {
        // The length check runs first, so an empty items array returns false without touching
        // index 0.
        return this.items.length >= 1 && this.items[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
    }

    @Override
    public String toString() {
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                '}';
    }

}
