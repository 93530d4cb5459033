/*
 * Picks sign-in titles for the login UI, preferring text from the user's app config and falling
 * back to localized strings when the config is absent or its value is null or empty.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public class UiStringHelper {
    public static String getSignInFormTitle(final UiStringMapper uiStringMapper, final UserProfile userProfile, final LoginViewItem item) {
        final AppConfig appConfig = userProfile.getAppConfig();
        final String signInFormTitle = appConfig == null ? null : appConfig.signInFormTitle;
        final String itemTitle = item != null ? item.title : null;
        // When the config title is empty, the item title goes through the mapper, so an unmapped
        // title is shown as is and a null item gives null.
        return TextUtils.isEmpty(signInFormTitle) ? uiStringMapper.getResourceString(itemTitle) : signInFormTitle;
    }

    public static String getSignInTitle(final LocaleContext context, final UserProfile userProfile) {
        final AppConfig appConfig = userProfile.getAppConfig();
        final String signInTitle = appConfig == null ? null : appConfig.signInTitle;
        return TextUtils.isEmpty(signInTitle) ? context.getString(R.string.ui_sign_in_card_title) : signInTitle;
    }
}
