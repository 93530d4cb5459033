package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.ParseUtils;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserProfile class is used on storing & retrieving authentication details.
 * Utilizes internal preferences to do so.
 */
public class UserProfile implements AppConfigUpdate.Listener {

    public static final String MAGGIO_BEARER_KEY          = "MaggioBearer";

    public static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";
    public static final String KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER = "lastIssuesJsonAlertIdentifierKey";
    public static final String KEY_USERNAME = "fi.selbenix.maggio.library.UserProfile.USERNAME";
    public static final String KEY_AUTHORIZATION = "fi.selbenix.maggio.library.UserProfile.AUTH";
    public static final String KEY_AUTH_TOKEN = "fi.selbenix.maggio.library.UserProfile.AUTH_TOKEN";
    public static final String KEY_ZOOM_FACTOR = "fi.selbenix.maggio.library.UserProfile.ZOOM_FACTOR";
    public static final String KEY_STORAGE_LOCATION = "fi.selbenix.maggio.library.UserProfile.STORAGE_LOCATION";
    public static final String KEY_APP_CONFIG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG";
    public static final String EXTERNAL_AUTH_PREFIX = "fi.selbenix.maggio.library.UserProfile.extauth";
    public static final String KEY_IN_APP_PURCHASE_INFO = "fi.selbenix.maggio.library.UserProfile.inAppPurchaseInfo";
    public static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED =
            "fi.selbenix.maggio.library.UserProfile.USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";
    /**
     * stores values according to {@link NewsOfflineDownloadMode#getValue}; defaults to the app config's mode,
     * or {@link NewsOfflineDownloadMode#WIFI} without one
     */
    public static final String KEY_NEWS_OFFLINE_DOWNLOAD_MODE =
            "fi.selbenix.maggio.library.UserProfile.NEWS_OFFLINE_DOWNLOAD_MODE";
    public static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES =
            "fi.selbenix.maggio.library.UserProfile.PUSH_NOTIFICATION_TOPIC_OVERRIDES";
    public static final String KEY_EXTERNAL_USER_ID = "fi.selbenix.maggio.library.UserProfile.externalUserId";
  
    /**
     * Every setter writes through the single editor created in the constructor. apply() persists
     * asynchronously, while commit() in clearETags and setStorageLocation blocks until the write
     * is done.
     */
    public final SharedPreferences mPrefs;
    public final SharedPreferences.Editor mEdit;
    public final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    public final Context mContext;
    public final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<>();

    public final PublisherDataStore publisherDataStore;
    public final IssuesJsonAlertConfigurationStore issuesJsonAlertConfigurationStore;
    public final IssuesEtagStore issuesEtagStore;
    public final IssuesHashStore issuesHashStore;

    /**
     * Static, so the cache is shared by every UserProfile instance. Parsing through one instance
     * makes the result visible to all of them.
     */
    public static AppConfig mAppConfig = null;

    @SuppressLint("CommitPrefEdits")
    public UserProfile( SharedPreferences p, Context context ) {
      
        mPrefs = p;
        mEdit = p.edit();
        mContext = context;

        publisherDataStore = new PublisherDataStore( mPrefs );
        issuesJsonAlertConfigurationStore = new IssuesJsonAlertConfigurationStore( mPrefs );
        issuesEtagStore = new IssuesEtagStore( mPrefs );
        issuesHashStore = new IssuesHashStore( mPrefs );

        // AppConfigUpdate.INSTANCE holds this object as a listener, so every constructed profile
        // reacts to config updates.
        mAppConfigUpdate.addUpdateListener( this );
    }


    /**
     * Get zoom factor.
     *
     * @return zoom factor
     */
    public float getZoomFactor() {
      return mPrefs.getFloat(KEY_ZOOM_FACTOR, 1.0f );
    }
  
    /**
     * Set zoom factor.
     *
     * @param zoomFactor zoom factor to store to preferences.
     */
    public void setZoomFactor( float zoomFactor ) {
        mEdit.putFloat( KEY_ZOOM_FACTOR, zoomFactor).apply();
    }
  
     /**
      * A stored token takes precedence over basic authorization. The basic value is returned only
      * when no token key exists, and the result is null when neither key is set.
      */
     public String getAuthorization() {
        if( mPrefs.contains( KEY_AUTH_TOKEN ) ) {
            return mPrefs.getString(KEY_AUTH_TOKEN, null);
        } else {
            return mPrefs.getString(KEY_AUTHORIZATION, null);
        }
    }
  
    /**
     * Set authorization credentials.
     *
     * @param authentication authorization value to store
     */
    public void setBasicAuthorization(String authentication) {
        mEdit.putString( KEY_AUTHORIZATION, authentication ).apply();
    }
  
    /**
     * Set authorization token, or remove it when null.
     * <p>
     * This adds prefix "MaggioBearer " before the token.
     *
     * @param authentication token
     */
    public void setTokenAuthorization(String authentication) {
        if (authentication != null) {
            // Stores the value as "MaggioBearer <token>". For example, "abc" is saved as
            // "MaggioBearer abc", so callers must pass the bare token.
            mEdit.putString(KEY_AUTH_TOKEN,  MAGGIO_BEARER_KEY + " " + authentication);
        } else {
            mEdit.remove(KEY_AUTH_TOKEN);
        }
        mEdit.apply();
    }

    public void clearAuthorization() {
        // The username and external user id are dropped together with both credential keys.
        // Resetting the issues ETag means the next issues request is not conditional on data
        // fetched under the old login.
        mEdit.remove( KEY_USERNAME ).remove( KEY_AUTH_TOKEN ).remove( KEY_AUTHORIZATION )
          .remove( KEY_EXTERNAL_USER_ID ).apply();
        issuesEtagStore.setEtag( null );
    }
  
    /**
     * Get user's name used for login.
     *
     * @return user's name if authenticated, else null
     */
    public String getUserName() {
        // A username left behind without credentials is hidden; null is returned instead.
        if (isAuthenticated()) {
            return mPrefs.getString( KEY_USERNAME, null );
        }
        return null;
    }

    /**
     * Store user's name used for login.
     *
     * @param userName user's name used to login
     */
    public void setUserName( String userName ) {
        mEdit.putString( KEY_USERNAME, userName).apply();
    }

    /**
     * Clears the app config ETag and the issues ETag.
     */
    public void clearETags() {
        // The app config ETag is removed with commit(), so the removal is on disk before this
        // method returns.
        mEdit.remove( KEY_APP_CONFIG_ETAG ).commit();
        issuesEtagStore.setEtag( null );
    }

    public boolean hasAppConfig() {
        return mPrefs.contains( KEY_APP_CONFIG);
    }

    /**
     * Check if authorization credentials are stored.
     *
     * @return boolean true if exist
     */
    public boolean isAuthenticated() {
        // Either credential key counts as logged in, even when its stored value is empty.
        return mPrefs.contains( KEY_AUTH_TOKEN ) || mPrefs.contains( KEY_AUTHORIZATION );
    }

    /**
     * Gets appConfig, parsing the stored one if not loaded yet.
     *
     * @return app config, or null if unavailable.
     */
    public AppConfig getAppConfig() {
        // The parse runs only while the cache is null. A missing or unparsable stored config is
        // therefore re-read on every call.
        if (mAppConfig == null) {
            updateAppConfig();
        }
        return mAppConfig;
    }

    /**
     * Parses the stored appConfig.
     */
    private void updateAppConfig() {
        // Empty or absent JSON leaves the static cache unchanged. This avoids overwriting a
        // previously parsed config with nothing.
        String json = mPrefs.getString( KEY_APP_CONFIG, null );
        if (json != null && json.length() > 0) {
            // Gson-style parsing fills the plain fields first. AppConfigParser then completes the
            // same object from the same JSON, so these two steps must run in this order.
            mAppConfig = ParseUtils.parseFromJSON( json, AppConfig.class );
            if (mAppConfig == null) {
                return;
            }
            // Let AppConfigParser fill in the rest of the config.
            AppConfigParser appConfigParser = new AppConfigParser( mContext );
            appConfigParser.parse( json, mAppConfig );
        }
    }

    /**
     * Gets appconfig etag.
     *
     * @return etag string.
     */
    public String getAppConfigETag() {
        return mPrefs.getString( KEY_APP_CONFIG_ETAG, null );
    }

    /**
     * Reads storage location of issues, internal by default.
     *
     * @return StorageOption internal/external storage location
     */
    public StorageOption storageLocation() {
        return StorageOption.enumValue( mPrefs.getInt( KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue() ) );
    }

    public void setStorageLocation( StorageOption selected ) {
        // The location is persisted with commit(), so the write completes before the method
        // returns.
        mEdit.putInt( KEY_STORAGE_LOCATION, selected.integerValue() ).commit();
    }

    /**
     * Stores some string by key.
     *
     * @param key   preference key.
     * @param value string to store.
     */
    public void setString( String key, String value ) {
        mEdit.putString( key, value ).apply();
    }

    /**
     * Get string by key that has previously been stored.
     *
     * @param key key used to store the value. @see {@link #setString(String, String)}
     * @return saved string associated by given key.
     */
    public String getString( String key ) {
        return mPrefs.getString( key, null );
    }

    /**
     * Gets HTTP analytics configuration from appconfig.
     * @see UserProfile#getAppConfig()
     */
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig config = getAppConfig();
        if( config == null ) {
            return null;
        }
        return config.httpAnalyticsConfiguration;
    }

    /**
     * Gets products type from AppConfig, 0 if there is no AppConfig.
     */
    public int getProductsType() {
        AppConfig config = getAppConfig();
        int productsType = 0;
        if( config != null ) {
            productsType = config.productsType;
        }
        return productsType;
    }

    public boolean getPageViewIncludesDuration() {
        AppConfig config = getAppConfig();
        if ( config == null ) {
            return false;
        }
        return config.analyticsPageViewIncludesDuration;
    }

    public String[] getProductSortOrder() {
        AppConfig config = getAppConfig();
        if ( config == null || config.libraryHeroConfiguration == null) {
            return null;
        }
        return config.libraryHeroConfiguration.productTags;
    }
    
    /**
      * Gets push notifications configuration from appConfig.
      * @see UserProfile#getAppConfig()
      */
    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig config = getAppConfig();
        if( config == null ) {
            return null;
        }
        return config.pushNotificationsConfiguration;
    }

    public boolean isIapEnabled(){
        AppConfig config = getAppConfig();
        boolean iapEnabled = false;
        if( config != null) {
            iapEnabled = config.isIapEnabled;
        }
        return iapEnabled;
    }

    public boolean isUserLoginEnabled(){
        AppConfig config = getAppConfig();
        if( config == null ) {
             // A missing config means login is disabled.
             return false; //this is similar to iap and default should be false 
        }
        return config.isUserLoginEnabled;
    }

    public void setInAppPurchaseDescriptions( InAppPurchaseDescriptions descriptions ) {
        if( descriptions != null ) {
            String jsonRepresentation = descriptions.jsonRepresentation();
            mEdit.putString( KEY_IN_APP_PURCHASE_INFO, jsonRepresentation );
        } else {
            mEdit.remove( KEY_IN_APP_PURCHASE_INFO );
        }
        mEdit.apply();
    }

    /**
     * Parses stored in-app purchase descriptions.
     * @return InAppPurchaseDescriptions, or null if nothing has been set.
     */
    public InAppPurchaseDescriptions getInAppPurchaseDescriptions(){
        String jsonRepresentation = mPrefs.getString( KEY_IN_APP_PURCHASE_INFO, null );
        if( jsonRepresentation != null ) {
            return InAppPurchaseDescriptions.Companion.fromJson( jsonRepresentation );
        }
        return null;
    }
    
    /**
     * Set if user wants to see push notifications. Defaults to true if not set.
     * @param areEnabled true if pushes are user visible, otherwise false.
     */
    public void setAreUserVisiblePushNotificationsEnabled( boolean areEnabled ) {
        mEdit.putBoolean( KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, areEnabled ).apply();
    }

    public boolean areUserVisiblePushNotificationsEnabled() {
        return mPrefs.getBoolean( KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true );
    }

    public NewsOfflineDownloadMode newsOfflineDownloadMode() {
        // Resolution order is: the stored user choice, then the app config's default, then WIFI.
        int defaultMode = NewsOfflineDownloadMode.WIFI.getValue();
        AppConfig appConfig = getAppConfig();
        if( appConfig != null && appConfig.newsConfig != null ) {
            defaultMode = appConfig.newsConfig.getDefaultOfflineDownloadMode().getValue();
        }

        int modeIdentifier = mPrefs.getInt( KEY_NEWS_OFFLINE_DOWNLOAD_MODE, defaultMode );
        // The stored int is used directly as the index into values(). For example, a stored value
        // of 1 selects the second declared constant, so getValue must match the declaration order.
        // An index outside the array range throws.
        return NewsOfflineDownloadMode.values()[modeIdentifier];
    }

    public void setNewsOfflineDownloadMode( NewsOfflineDownloadMode mode ) {
        mEdit.putInt( KEY_NEWS_OFFLINE_DOWNLOAD_MODE, mode.getValue() ).apply();
    }

    public SettingsViewConfiguration getSettingsViewConfiguration() {
        AppConfig config = getAppConfig();
        if( config == null ) {
            return null;
        }
        return config.settingsViewConfiguration;
    }

    /**
     * Gets tabConfigurations.
     *
     * @return {@link TabConfiguration} entries or null if not defined.
     */
    public TabConfiguration[] getTabConfigurations() {
        AppConfig config = getAppConfig();
        if( config == null ) {
            return null;
        }
        TabConfiguration[] tabConfigurations = config.tabConfigurations;
        // An empty array is reported as null, just like a missing one.
        if( tabConfigurations == null || tabConfigurations.length == 0 ) {
            return null;
        }
        return tabConfigurations;
    }

    public LoginViewConfiguration getLoginViewConfiguration( LocaleContext localeConfiguration ) {
        AppConfig config = getAppConfig();
        // First if missing config, null should not be returned but rather use basic config.
        if( config == null || (LibraryDeployment.isPreview() && config.loginViewConfiguration == null) ) {
            return LoginViewConfiguration.createBasicLoginConfiguration( localeConfiguration );
        }
        return config.loginViewConfiguration;
    }

    /**
     * Checks if app config has a login view configuration.
     */
    public boolean hasLoginViewConfiguration() {
        AppConfig config = getAppConfig();
        if( config == null ) {
            return false;
        }
        return config.loginViewConfiguration != null;
    }

    /**
     * Can return tabConfigurations sorted.
     * If undefined or empty, returns null.
     * If defined and no groups, returns tabConfigurations.
     * If defined and has groups, loops all groups and picks related tabConfiguration in order they are defined.
     */
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        AppConfig appConfig = getAppConfig();
        if( appConfig == null ) {
            return null;
        }

        TabConfiguration[] tabConfigurations = appConfig.tabConfigurations;
        if( tabConfigurations == null || tabConfigurations.length == 0 ) {
            return null;
        }

        // When identifiers are duplicated, the later tab wins.
        Map<String, TabConfiguration> map = new HashMap<>();
        for( TabConfiguration tab : tabConfigurations ) {
            map.put( tab.getIdentifier(), tab );
        }

        // no groups, use basic tab types
        TabGroupConfig[] tabGroups = appConfig.tabGroups;
        if( tabGroups == null || tabGroups.length == 0 ) {
            // Without groups, the original array is returned as is, not a copy.
            return appConfig.tabConfigurations;
        }

        ArrayList<String> sortedTabs = new ArrayList<>();
        // Tabs are ordered by group, then by their position within each group. An identifier
        // listed in more than one group appears more than once in the result.
        for( TabGroupConfig group : appConfig.tabGroups ) {
            ArrayList<String> tabs = group.getTabs();
            if( tabs != null ) {
                sortedTabs.addAll( tabs );
            }
        }

        ArrayList<TabConfiguration> result = new ArrayList<>();
        for( String s : sortedTabs ) {
            if( s.startsWith( "_" ) ) {
                // skip identifiers starting with an underscore.
                continue;
            }
            TabConfiguration tab = map.get( s );
            if( tab == null ) {
                // skip tabs without a configuration.
                continue;
            }
            result.add( map.get( s ) );
        }

        // When every identifier is skipped, the result is an empty array rather than null.
        return result.toArray( new TabConfiguration[0] );
    }

    /* Returns true if any tab has a news feed configuration. */
    public boolean appContainsNews() {
        TabConfiguration[] tabConfigurations = getTabConfigurations();
        if( tabConfigurations == null ) {
            return false;
        }

        for( TabConfiguration tabConfiguration : tabConfigurations ) {
            if( tabConfiguration.newsFeedConfig != null ) {
                return true;
            }
        }

        return false;
    }

        
    /**
     * Gets apps ui configuration, built from the app config's colors and ui configuration.
     *
     * @return ui configuration; defaults are used if there is no app config.
     * @throws IllegalStateException if the app config lacks colors or ui configuration.
     */
    public UiConfiguration getUIConfiguration(){
        AppConfig appConfig = getAppConfig();
        if( appConfig == null ){
            // AppConfig is not downloaded or it's missing, so use a default one.
            appConfig = new AppConfig();
            new AppConfigParser( mContext ).parse( "{}", appConfig );
            ColorConfiguration colorConfiguration = new ColorConfiguration( mContext.getResources(),
                    appConfig.colorsConfiguration
            );
            return new UiConfiguration( mContext, colorConfiguration, appConfig.appUiConfiguration );
        } else {
            // When a config exists, both parts are required. If either is missing, the helpers
            // below throw IllegalStateException.
            return new UiConfiguration( mContext, getColorsConfiguration(), getAppUIConfiguration() );
        }
    }

    private AppUiConfiguration getAppUIConfiguration() {
        AppConfig appConfig = getAppConfig();
        if( appConfig != null && appConfig.appUiConfiguration != null ) {
            return appConfig.appUiConfiguration;
        }
        throw new IllegalStateException( "UI configuration unavailable" );
    }

    private ColorConfiguration getColorsConfiguration() {
        AppConfig appConfig = getAppConfig();
        if( appConfig == null || appConfig.colorsConfiguration == null ) {
            throw new IllegalStateException( "Colors configuration unavailable" );
        }
        return new ColorConfiguration( mContext.getResources(), appConfig.colorsConfiguration );
    }

    public Map<String, Boolean> pushTopicEnableOverrides(){
        String jsonRepresentation = mPrefs.getString( KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null );

        if( jsonRepresentation == null ){
            return null;
        }

        return new Gson().fromJson( jsonRepresentation, new TypeToken<Map<String, Boolean>>(){}.getType());
    }

    public void setPushTopicEnableOverrides( Map<String, Boolean> topicEnableStatusFromWeb ){
        // An empty map removes the key, so the getter then returns null instead of an empty map. A
        // null argument throws before anything is written.
        if( topicEnableStatusFromWeb.isEmpty() ){
            mEdit.remove( KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES ).apply();
            return;
        }

        String jsonRepresentation = new Gson().toJson( topicEnableStatusFromWeb );
        mEdit.putString( KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, jsonRepresentation ).apply();
    }

    /**
     * Gets stored Maggio token.
     */
    public String getMaggioToken() {
        // This key is read here but never written by this class.
        return mPrefs.getString( "maggio-token", null );
    }

    public static UserProfile newInstance( Context appContext ) {
        // A null context gives null rather than throwing. The default shared preferences of the
        // given context are used.
        if( appContext == null ) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( appContext );
        return new UserProfile(prefs, appContext);
    }

    @Override
    public void onAppConfigUpdated() {
        // Listeners are notified on the main thread, and updateAppConfig refreshes the shared
        // static cache before any listener runs.
        Assertions.assertMainThread();

        // Update appconfig instance so it reflects the latest data.
        updateAppConfig();

        // Then notify listeners about the update.
        for (WeakReference<AppConfigListener> listenerRef : mAppConfigListeners) {
            AppConfigListener listener = listenerRef.get();
            if (listener != null) {
                listener.onAppConfigUpdated();
            }
        }
    }

    public String getLastAlertIdentifier() {
        return mPrefs.getString( KEY_LAST_ALERT_IDENTIFIER, null );
    }

    public String getLastIssuesJsonAlertIdentifier() {
        return mPrefs.getString( KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, null );
    }

    public void setLastAlertIdentifier( String identifier ) {
        mEdit.putString( KEY_LAST_ALERT_IDENTIFIER, identifier ).apply();
    }

    public void setLastIssuesJsonAlertIdentifier( String identifier ) {
        mEdit.putString( KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, identifier ).apply();
    }

    public void removeLastAlertIdentifier() {
        mEdit.remove( KEY_LAST_ALERT_IDENTIFIER ).apply();
    }

    public void removeLastIssuesJsonAlertIdentifier() {
        mEdit.remove( KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER ).apply();
    }

    public void addAppConfigListener( AppConfigListener appConfigListener ) {
        // Only a weak reference is kept, so the caller must hold the listener itself for it to
        // keep receiving updates.
        mAppConfigListeners.add( new WeakReference<>( appConfigListener ) );
    }

    public void setExternalUserId(String externalUserId) {
        if (externalUserId != null) {
            mEdit.putString( KEY_EXTERNAL_USER_ID, externalUserId );
        } else {
            mEdit.remove( KEY_EXTERNAL_USER_ID );
        }
        mEdit.apply();
    }

    public String getExternalUserId() {
        return mPrefs.getString(KEY_EXTERNAL_USER_ID, null);
    }

    public interface AppConfigListener {
        void onAppConfigUpdated();
    }
}
