/*
 * Holds the app's configuration as a Gson-mapped object whose @SerializedName annotations bind
 * JSON keys to public fields. Several settings arrive as raw strings and become typed values only
 * when their getters are called. The getters for the logo position, navigation mode and metadata
 * URL log bad input and fall back to LEFT, AUTO or null instead of throwing. The class also
 * answers TabGroupConfigProvider lookups by scanning tabGroups, and it derives yes/no flags by
 * scanning tabConfigurations. Two nested classes model entries of the external authenticator list
 * and the library hero settings.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementModeKt;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.DebuggingConfiguration;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class AppConfig implements TabGroupConfigProvider {
    /**
     * Kept as a public constant because the assetPackManifestUrl binding below uses it, so other
     * code can name the same JSON key without repeating the literal.
     */
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";

    @SerializedName("news_layouts")
    public LayoutSpecification news3000Config;
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;
    @SerializedName("news_layouts_asset")
    public String news3000Asset;
    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;
    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;
    /**
     * This is a boxed Boolean, so it stays null when the key is absent, whereas primitive flags
     * such as isIapEnabled stay false.
     */
    @SerializedName("editions_enable_crosswords")
    public Boolean enableCrosswords;
    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;
    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;
    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;
    @SerializedName("user_is_signed_in_no_access_template")
    public String userIsSignedInNoAccessTemplate;

    @SerializedName("logout_url")
    public String logoutUrl;
    @SerializedName("editions_issue_list_url")
    public String editionsIssueListUrl;
    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;
    public NewsConfig newsConfig;

    /**
     * Being a primitive int, it stays 0 when the key is missing.
     */
    @SerializedName("products_type")
    public int productsType;
    @SerializedName("iap_verify_url")
    public String iapVerifyUrl;
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;
    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;
    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;
    @SerializedName("product_access_group_display")
    public ProductAccessGroupDisplay productAccessGroupDisplay;
    @SerializedName("sign_in_title")
    public String signInTitle;
    @SerializedName("purchase_button_has_options_title")
    public String purchaseButtonHasOptionsTitle;
    @SerializedName("sign_in_form_title")
    public String signInFormTitle;

    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;

    @SerializedName("server_name")
    public String serverName;
    @SerializedName("richie_app_id")
    public String richieAppId;
    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;

    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;

    /**
     * Raw text; read it through getAppLogoPosition, which parses it case-insensitively and
     * defaults to LEFT.
     */
    @SerializedName("applogo_position")
    public String applogoPosition;
    /**
     * Raw text; getNavigationMode parses it and defaults to AUTO.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;
    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;
    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;
    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;
    @SerializedName("external_authenticators")
    public ExternalAuthenticatorConfig[] externalAuthenticators;
    @SerializedName("all_access_entitlement_product_tags")
    public String[] allAccessEntitlementProductTags;
    public AppColorConfiguration colorsConfiguration;
    public AppUiConfiguration appUiConfiguration;
    /**
     * Raw text; getEpaperAdPlacementMode hands it to EpaperAdPlacementModeKt for conversion.
     */
    @SerializedName("epaper_ad_placement_mode")
    public String epaperAdPlacementMode;
    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;
    @SerializedName("entitlements_worker_url")
    public String entitlementsWorkerUrl;

    public boolean shouldHideNewsDownloadSettings;
    @SerializedName("ad_provider_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String adProviderConfig;
    @SerializedName("cmp_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String externalCmpConfigJson;
    /**
     * getConsentUIConfig reads this only when the privacy policy configuration has no prompt.
     */
    public CmpConfig externalCmpConfig;
    @SerializedName(ASSET_PACK_MANIFEST_URL_KEY)
    public String assetPackManifestUrl;
    @SerializedName("debugging")
    public DebuggingConfiguration debuggingConfiguration;

    public SpecialTabsConfiguration specialTabsConfiguration;

    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;
    public String iv;
    public String key;

    /**
     * Upper-cases with Locale.ROOT so the enum match does not depend on the device locale, e.g.
     * "left" and "Left" both become "LEFT". A name with no matching constant makes valueOf throw
     * IllegalArgumentException, which is logged and mapped to LEFT. A null field also gives LEFT.
     */
    public AppLogoPosition getAppLogoPosition() {
        AppLogoPosition logoPosition;
        if (applogoPosition != null) {
            try {
                logoPosition = AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + applogoPosition);
                logoPosition = AppLogoPosition.LEFT;
            }
        } else {
            logoPosition = AppLogoPosition.LEFT;
        }
        return logoPosition;
    }

    /**
     * Prefers the privacy policy prompt's consent UI over externalCmpConfig. If the prompt exists
     * but its getConsentUIConfig returns null, that null is returned without trying
     * externalCmpConfig. With neither source present the result is null.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        }

        if (externalCmpConfig != null) {
            return externalCmpConfig.getUiConfig();
        }

        return null;
    }

    /**
     * Builds a new URL on every call. It returns null both when the field is absent and when
     * parsing fails, e.g. a value with no scheme such as "api.example/meta" throws
     * MalformedURLException, which is only logged.
     */
    public URL getEditionsIssueMetadataUrl() {
        if (editionsIssueMetadataUrl == null) {
            return null;
        }

        try {
            return new URL(editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + editionsIssueMetadataUrl);
        }

        return null;
    }

    public EpaperAdPlacementMode getEpaperAdPlacementMode() {
        // Passes the raw string, possibly null, straight through, so the helper decides the result
        // for missing or unknown values.
        return EpaperAdPlacementModeKt.getEpaperAdPlacementMode(epaperAdPlacementMode);
    }

    /**
     * Linear scan using case-sensitive equals on getName(). If names repeat, the first matching
     * group wins. Null is returned when tabGroups is absent or nothing matches.
     */
    @Override
    public TabGroupConfig getGroupConfig(String name) {
        if (tabGroups == null) {
            return null;
        }

        for (TabGroupConfig tabGroup : tabGroups) {
            if (tabGroup.getName().equals(name)) {
                return tabGroup;
            }
        }

        return null;
    }

    /**
     * Parses the same way as getAppLogoPosition but logs at info level. valueOf never returns
     * null, so the check below catches exactly the absent and unparseable cases, e.g. "auto"
     * parses to AUTO while an unknown name also ends up as AUTO through that check.
     */
    public NavigationMode getNavigationMode() {
        NavigationMode navigationMode = null;

        if (this.navigationMode != null) {
            try {
                navigationMode = NavigationMode.valueOf(this.navigationMode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + this.navigationMode);
            }
        }

        if (navigationMode == null) {
            navigationMode = NavigationMode.AUTO;
        }

        return navigationMode;
    }

    /**
     * Returns true as soon as any tab reports isNewsTab(), and false for a null or empty array.
     */
    public boolean hasDedicatedNewsTabs() {
        if (tabConfigurations == null) return false;

        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (tabConfiguration.isNewsTab()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The literal text "null" counts as missing just like a Java null, while an empty string still
     * counts as present.
     */
    public boolean hasRichieAppId() {
        return (richieAppId != null && !"null".equals(richieAppId));
    }

    /**
     * True if any tab sets at least one of productTag, getProductTags(), mainProductTags or
     * getSpringboardConfig(). Only null is tested, so an empty value still counts as set. A null
     * or empty array gives false.
     */
    public boolean isMaggioEnabled() {
        if (tabConfigurations == null) return false;

        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (tabConfiguration.productTag != null
                || tabConfiguration.getProductTags() != null
                || tabConfiguration.mainProductTags != null
                || tabConfiguration.getSpringboardConfig() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * AuthenticatorCreator.hasConfig compares identifier with each created Authenticator's
     * getIdentifier() to decide which authenticators are initialised and registered.
     */
    public static class ExternalAuthenticatorConfig {
        public String identifier;
    }

    public static class LibraryHeroConfiguration {
        @SerializedName("product_tags")
        public String[] productTags;
    }
}
