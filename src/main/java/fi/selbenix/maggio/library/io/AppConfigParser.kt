/*
 * Turns the app's JSON configuration into the typed settings held on an AppConfig: colors, tab-bar
 * UI styles, news and article settings, per-tab news-list layouts and special-tab pinning. parse()
 * is the only entry point. It calls the private parsers in a fixed order, and each one writes its
 * result straight into fields of the AppConfig passed in. Later steps read what earlier steps
 * wrote: the UI step reads the tab-bar colors, and the tab step reads the news config's
 * entitlements. Missing values fall back to color resources, literal defaults or the built-in
 * news-list JSON. Nested objects are layered with a recursive merge in which the more specific
 * object wins.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.TypefaceFactory
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is used only to look up fallback color resources through ContextCompat.getColor; the
 * parser keeps no other state between calls.
 */
internal class AppConfigParser(private val context: Context) {

    /**
     * Fills appConfig in place rather than returning a new object. If any step throws, the fields
     * already written stay set and the later fields keep whatever values they held before.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            val appJSON = JSONObject(json)

            // Colors must be parsed before the UI configuration, because parseUIConfiguration
            // reads the tab-bar title colors from config.colorsConfiguration.
            parseColorsConfiguration(appConfig, appJSON)
            parseUIConfiguration(appConfig, appJSON)

            val newsConfig = getJSONObject("news", appJSON)
            // Without a "tabs_configuration" array the method returns here. News config, tab
            // configs and settings are then not parsed at all, even when a "news" object exists.
            val tabArray = getJSONArray("tabs_configuration", appJSON) ?: return
            // parseNewsConfig has to run before parseTabConfigs, because each tab's entitlements
            // fall back to config.newsConfig. When "news" is absent, newsConfig is null here and
            // parseNewsConfig returns without touching the config.
            parseNewsConfig(appConfig, newsConfig)
            parseTabConfigs(appConfig, newsConfig, tabArray)
            // Settings come last, so they are reached only after the tab step finishes without
            // throwing.
            parseSettings(appConfig, appJSON)
        } catch (e: Exception) {
            // Every failure is only logged: a malformed JSON string, a missing required key, a bad
            // color or a bad URL. The caller gets no signal, and appConfig may be left partly
            // updated.
            Log.error(e)
        }
    }

    // Config colors are RRGGBB or RRGGBBAA; Android expects #RRGGBB or #AARRGGBB
    private fun getColorString(key: String, json: JSONObject): String {
        // getString throws JSONException when the key is missing. Callers check has(key) first,
        // except parseCellStyle, whose keys are expected to come from the merged defaults.
        val color = json.getString(key)
        // Only the length is checked, not the characters. A 6- or 8-character string with non-hex
        // characters passes here and fails later in Color.parseColor.
        return when {
            color.length == "000000".length -> "#$color"
            // Moves the trailing alpha pair to the front. Example: "ffffffe5" splits into alpha
            // "e5" and rgb "ffffff", giving "#e5ffffff" in Android's ARGB order.
            color.length == "00000000".length -> {
                val alpha = color.subSequence(color.length - 2, color.length)
                val rgb = color.subSequence(0, color.length - 2)
                "#$alpha$rgb"
            }
            else -> {
                // Any other length, such as "fff" or a value that already starts with "#", is
                // logged and replaced with opaque black instead of throwing.
                Log.warn("color not supported = $color")
                "#000000"
            }
        }
    }

    /**
     * The fallback is used only when the key is absent. A present key always goes through
     * getColorString, so an unsupported length still yields black, not the fallback.
     */
    private fun getColorWithFallBack(key: String, json: JSONObject, fallback: Int): Int {
        return if (json.has(key)) {
            Color.parseColor(getColorString(key, json))
        } else {
            fallback
        }
    }

    /**
     * Null-tolerant lookup, so lookups can be chained through optional parents. It returns null
     * when the parent is null or the key is missing, but still throws if the value exists and is
     * not an array.
     */
    private fun getJSONArray(key: String, json: JSONObject?): JSONArray? =
        if (json != null && json.has(key)) {
            json.getJSONArray(key)
        } else {
            null
        }

    /**
     * Same contract as getJSONArray: null for a missing parent or key, and a JSONException if the
     * key holds a non-object value.
     */
    private fun getJSONObject(key: String, json: JSONObject?): JSONObject? =
        if (json != null && json.has(key)) {
            json.getJSONObject(key)
        } else {
            null
        }

    /**
     * Names of the built-in non-news tabs. parseTabConfigs uses them to split tabs into news tabs
     * and special tabs.
     */
    private fun isSpecialTab(name: String) =
        name in setOf(
            "_bookmarks_",
            "_downloads_",
            "_settings_",
        )

    /**
     * Recursively merges JSONObject contents
     */
    private fun mergeJSONDict(source: JSONObject?, fallback: JSONObject?): JSONObject? {
        // When either side is null, the other object is returned as-is rather than copied. A fresh
        // JSONObject is built only when both exist.
        if (source == null && fallback == null) {
            return null
        }

        if (source == null) {
            return fallback
        }

        if (fallback == null) {
            return source
        }

        // Iterates the union of keys, so keys that exist only in fallback are kept too.
        val keys = source.keys().asSequence().toMutableSet().also { it.addAll(fallback.keys().asSequence()) }
        val mergedJSONDict = JSONObject()

        keys.forEach { key ->
            val aValue = if (source.has(key)) source.get(key) else null
            val bValue = if (fallback.has(key)) fallback.get(key) else null

            aValue?.let {
                // Only nested objects are merged deeply, and the fallback's value for the key is
                // expected to be a JSONObject as well. Example: source {"a":1,"n":{"x":1}} over
                // fallback {"a":2,"b":3,"n":{"x":2,"y":2}} gives {"a":1,"b":3,"n":{"x":1,"y":2}}.
                if (it::class == JSONObject::class && bValue != null) {
                    mergedJSONDict.put(key, mergeJSONDict(it as JSONObject, bValue as JSONObject))
                } else {
                    // Scalars and arrays from source replace the fallback's value whole. Arrays
                    // are never merged element by element.
                    mergedJSONDict.put(key, it)
                }
            } ?: run {
                // The key exists only in fallback, so its value is copied unchanged.
                mergedJSONDict.put(key, bValue)
            }
        }

        return mergedJSONDict
    }

    /**
     * json takes precedence over fallback after a deep merge. parseTabConfigs passes the tab's
     * "news_feed_config" over the global "news" object, and parseNewsConfig passes only the "news"
     * object as fallback.
     */
    private fun parseArticlesDisplayConfig(json: JSONObject?, fallback: JSONObject?): NewsArticlesDisplayConfiguration {
        // Literal defaults, used for every value that neither object supplies. When both arguments
        // are null the result is built entirely from these.
        var articleTintColor    = "#000000"
        var articleForeground   = "#4A4A4A"
        var articleDividerColor = "#EBEBEB"
        var articleCloseModeRawValue = ArticleCloseMode.CLOSE_BUTTON.value
        var showArticleCounter  = false
        // Paymeter colors default to app resources and are kept as color ints, not strings,
        // because getColorWithFallBack returns ints.
        var paymeterBgColor     = ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background)
        var paymeterTextColor   = ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text)
        var allowWebViewUserZoom = false

        val mergedDisplayConfig = mergeJSONDict(json, fallback)
        mergedDisplayConfig?.let {
            // The top-level browser colors are read first, so any copy inside "article_display"
            // read further down overrides them.
            if (mergedDisplayConfig.has("article_browser_tint_color"))
                articleTintColor = getColorString("article_browser_tint_color", mergedDisplayConfig)
            if (mergedDisplayConfig.has("article_browser_foreground_color"))
                articleForeground = getColorString("article_browser_foreground_color", mergedDisplayConfig)
            if (mergedDisplayConfig.has("article_browser_divider_color"))
                articleDividerColor = getColorString("article_browser_divider_color", mergedDisplayConfig)

            if (mergedDisplayConfig.has("article_display")) {

                // Throws if "article_display" is present but not an object. That exception
                // propagates to parse() and is only logged there.
                val articleDisplayConfig = mergedDisplayConfig.getJSONObject("article_display")

                if (articleDisplayConfig.has("article_close_mode"))
                {
                    val closeMode = articleDisplayConfig.getString("article_close_mode")
                    try {
                        // The mode name is matched case-insensitively against the enum constants.
                        // For example "close_button" becomes CLOSE_BUTTON, and its raw value is
                        // stored.
                        articleCloseModeRawValue = ArticleCloseMode.valueOf(closeMode.toUpperCase(Locale.ROOT)).value
                    } catch (e: Exception) {
                        Log.warn("article_close_mode = $articleCloseModeRawValue not supported")
                    }
                }
                if (articleDisplayConfig.has("show_article_counter"))
                    showArticleCounter = articleDisplayConfig.getBoolean("show_article_counter")

                // Zoom and both paymeter values are read only from "article_display". The top
                // level of the merged object is never checked for them.
                allowWebViewUserZoom = articleDisplayConfig.optBoolean("webview_allow_user_zoom", false)
                paymeterBgColor = getColorWithFallBack("paymeter_background_color", articleDisplayConfig, paymeterBgColor)
                paymeterTextColor = getColorWithFallBack("paymeter_text_color", articleDisplayConfig, paymeterTextColor)

                // The second read of the three browser colors. A value inside "article_display"
                // wins over the same key at the top level of the merged object.
                if (articleDisplayConfig.has("article_browser_tint_color"))
                    articleTintColor = getColorString("article_browser_tint_color", articleDisplayConfig)
                if (articleDisplayConfig.has("article_browser_foreground_color"))
                    articleForeground = getColorString("article_browser_foreground_color", articleDisplayConfig)
                if (articleDisplayConfig.has("article_browser_divider_color"))
                    articleDividerColor = getColorString("article_browser_divider_color", articleDisplayConfig)
            }
        }

        // The color strings are turned into ints only now. An unparsable hex value makes
        // Color.parseColor throw here.
        return NewsArticlesDisplayConfiguration(
            Color.parseColor(articleTintColor),
            Color.parseColor(articleForeground),
            Color.parseColor(articleDividerColor),
            showArticleCounter,
            paymeterBgColor,
            paymeterTextColor,
            articleCloseModeRawValue,
            allowWebViewUserZoom,
        )
    }

    /**
     * Every font name, font size and color key read with getString, getDouble or getColorString is
     * required, and a missing one throws. Callers pass a layout style already merged with
     * "common", and the built-in defaults supply these keys.
     */
    private fun parseCellStyle(styles: JSONObject): NewsListCellStyleConfiguration {

        // Colors use the config format (RRGGBB or RRGGBBAA) and are converted through
        // getColorString before parsing.
        val backgroundColor = Color.parseColor(getColorString("background_color", styles))
        // An absent padding yields Int.MIN_VALUE, so "not configured" can be told apart from an
        // explicit 0.
        val firstRowPaddingTop = styles.optInt("first_row_padding_top", Int.MIN_VALUE)

        val feedTitleFont = styles.getString("feed_title_font_name")
        val feedTitleFontSize = styles.getDouble("feed_title_font_size").toFloat()
        val feedTitleColor = Color.parseColor(getColorString("feed_title_color", styles))

        val titleFont = styles.getString("title_font_name")
        val titleFontSize = styles.getDouble("title_font_size").toFloat()
        val titleColor = Color.parseColor(getColorString("title_color", styles))

        val dateFont = styles.getString("date_font_name")
        val dateFontSize = styles.getDouble("date_font_size").toFloat()
        val dateColor = Color.parseColor(getColorString("date_color", styles))

        val summaryFont = styles.getString("summary_font_name")
        val summaryFontSize = styles.getDouble("summary_font_size").toFloat()
        val summaryColor = Color.parseColor(getColorString("summary_color", styles))

        val kickerFont = styles.getString("kicker_font_name")
        val kickerFontSize = styles.getDouble("kicker_font_size").toFloat()
        val kickerColor = Color.parseColor(getColorString("kicker_color", styles))

        val statusLabelFont = styles.getString("status_label_font_name")
        val statusLabelFontSize = styles.getDouble("status_label_font_size").toFloat()
        val statusLabelColor = Color.parseColor(getColorString("status_label_color", styles))

        val statusLabelOverlayFontSize = styles.getDouble("status_label_font_size").toFloat()

        // Kicker uppercasing is on when the key is absent. When the key is present, only the
        // number 1 turns it on. For example, 0 or 2 turns it off.
        val uppercaseKicker = !styles.has("uppercase_kicker") ||
                (styles.getInt("uppercase_kicker") == 1)

        val bylineFont = styles.getString("byline_font_name")
        val bylineFontSize = styles.getDouble("byline_font_size").toFloat()
        val bylineColor = Color.parseColor(getColorString("byline_color", styles))

        val listGroupTitleFont = styles.getString("list_group_title_font_name")
        val listGroupTitleFontSize = styles.getDouble("list_group_title_font_size").toFloat()
        val listGroupTitleColor = Color.parseColor(getColorString("list_group_title_color", styles))

        val listItemDateFont = styles.getString("list_item_date_font_name")
        val listItemDateFontSize = styles.getDouble("list_item_date_font_size").toFloat()
        val listItemDateColor = Color.parseColor(getColorString("list_item_date_color", styles))

        val listItemTitleFont = styles.getString("list_item_title_font_name")
        val listItemTitleFontSize = styles.getDouble("list_item_title_font_size").toFloat()
        val listItemTitleColor = Color.parseColor(getColorString("list_item_title_color", styles))

        val sectionDividerTitleFont = styles.getString("section_divider_title_font_name")
        val sectionDividerTitleFontSize = styles.getDouble("section_divider_title_font_size").toFloat()
        val sectionDividerTitleColor = Color.parseColor(getColorString("section_divider_title_color", styles))

        // Stays null when the key is absent, so no asset is configured.
        val noAccessItemAsset = styles.optString("no_access_item_asset", null)

        // Only the exact string "font" selects LineHeightMode.FONT. The chosen mode applies to
        // every text style in this cell.
        val lineHeightMode = if (styles.has("label_line_height") &&
            styles.getString("label_line_height") == "font") {

            LineHeightMode.FONT
        } else {
            LineHeightMode.DEFAULT
        }

        // Each style bundles font name, size in the units the config gives, line-height mode and
        // color. Styles built without the fifth argument use the constructor's default case
        // setting.
        val feedTitleFontStyle = TextViewStyleConfiguration(feedTitleFont, feedTitleFontSize, lineHeightMode, feedTitleColor)
        val titleFontStyle = TextViewStyleConfiguration(titleFont, titleFontSize, lineHeightMode, titleColor)
        val dateFontStyle = TextViewStyleConfiguration(dateFont, dateFontSize, lineHeightMode, dateColor)
        val summaryFontStyle = TextViewStyleConfiguration(summaryFont, summaryFontSize, lineHeightMode, summaryColor)
        val kickerFontStyle =
            TextViewStyleConfiguration(kickerFont, kickerFontSize, lineHeightMode, kickerColor, uppercaseKicker)
        val statusLabelFontStyle =
            TextViewStyleConfiguration(statusLabelFont, statusLabelFontSize, lineHeightMode, statusLabelColor, true)
        // The overlay variant keeps the status label's font but always uses white text and
        // uppercase, whatever color is configured.
        val statusLabelOverlayFontStyle =
            TextViewStyleConfiguration(statusLabelFont, statusLabelOverlayFontSize, lineHeightMode, Color.WHITE, true)

        // Byline, status label and section divider titles pass their uppercase flag explicitly:
        // false for bylines, true for the other two.
        val bylineFontStyle = TextViewStyleConfiguration(bylineFont, bylineFontSize, lineHeightMode, bylineColor, false)
        val listGroupTitleFontStyle =
            TextViewStyleConfiguration(listGroupTitleFont, listGroupTitleFontSize, lineHeightMode, listGroupTitleColor)
        val listItemDateFontStyle = TextViewStyleConfiguration(listItemDateFont, listItemDateFontSize, lineHeightMode, listItemDateColor)
        val listItemTitleFontStyle = TextViewStyleConfiguration(listItemTitleFont, listItemTitleFontSize, lineHeightMode, listItemTitleColor)

        val sectionDividerTitleFontStyle = TextViewStyleConfiguration(
            sectionDividerTitleFont,
            sectionDividerTitleFontSize,
            lineHeightMode,
            sectionDividerTitleColor,
            true
        )
        val sectionDividerBackgroundColor = Color.parseColor(
            getColorString("section_divider_background_color", styles)
        )
        val featureBackgroundColor = Color.parseColor(getColorString("feature_background_color", styles))

        // The argument order must match the NewsListCellStyleConfiguration constructor
        // positionally. Several adjacent arguments share a type, so a swap would still compile.
        return NewsListCellStyleConfiguration(
            backgroundColor,
            firstRowPaddingTop,
            sectionDividerBackgroundColor,
            featureBackgroundColor,
            feedTitleFontStyle,
            titleFontStyle,
            dateFontStyle,
            summaryFontStyle,
            kickerFontStyle,
            statusLabelFontStyle,
            statusLabelOverlayFontStyle,
            listGroupTitleFontStyle,
            listItemDateFontStyle,
            listItemTitleFontStyle,
            sectionDividerTitleFontStyle,
            bylineFontStyle,
            noAccessItemAsset
        )
    }

    /**
     * All keys are read from the top level of the app JSON. Each absent key falls back to an app
     * color resource or to 0.
     */
    private fun parseColorsConfiguration(config: AppConfig, json: JSONObject) {
        val newsTitleColor = getColorWithFallBack(
            "news_title_color", json,
            ContextCompat.getColor(context, R.color.m_latest_issues_news_title_color))
        val tintColor = getColorWithFallBack(
            "library_tint_color", json,
            ContextCompat.getColor(context, R.color.m_default_color_accent))
        // A fallback of 0 is the color int 0x00000000, which is fully transparent.
        val newsBgColor = getColorWithFallBack(
            "news_background_color", json,
            0)
        val libraryThumbnailTitleColor = getColorWithFallBack(
            "thumbnail_title_color", json,
            ContextCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color))
        val libraryBgColor = getColorWithFallBack(
            "library_background_color", json,
            ContextCompat.getColor(context, R.color.m_window_bg_color))
        val productsBgColor = getColorWithFallBack(
            "product_background_color", json,
            0)
        // Keys beginning "primary_button_" map to the buy-button values and keys beginning
        // "purchase_button_" map to the subscribe-button values.
        val buyBuotnTextColor = getColorWithFallBack(
            "primary_button_text_color", json,
            ContextCompat.getColor(context, R.color.m_button_text))
        val buyButtonTintColor = getColorWithFallBack(
            "primary_button_tint_color", json,
            ContextCompat.getColor(context, R.color.m_button_background))

        val subscribeButtonTextColor = getColorWithFallBack(
            "purchase_button_text_color", json,
            ContextCompat.getColor(context, R.color.m_special_button_text))
        val subscribeButtonTintColor = getColorWithFallBack(
            "purchase_button_tint_color", json,
            ContextCompat.getColor(context, R.color.m_special_button_background))

        val latestIssueStripBgColor = getColorWithFallBack(
            "main_issues_background_color", json,
            ContextCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2))
        val pastIssueStripTextColor = getColorWithFallBack(
            "secondary_issues_title_color", json,
            ContextCompat.getColor(context, R.color.m_secondary_latest_issues_title_color))
        val issueBgColor = getColorWithFallBack(
            "issue_detail_background_color", json,
            0)

        val buyButtonBgColor = getColorWithFallBack(
            "primary_button_background_color", json,
            0)
        val subscribeButtonBgColor = getColorWithFallBack(
            "purchase_button_background_color", json,
            0)
        val pastIssuesStripBgColor = getColorWithFallBack(
            "secondary_issues_background_color", json,
            0)
        val buyButtonDisabledTextColor = getColorWithFallBack(
            "primary_button_disabled_text_color", json,
            ContextCompat.getColor(context, R.color.m_button_text))
        val subscribeButtonDisabledTextColor = getColorWithFallBack(
            "purchase_button_disabled_text_color", json,
            ContextCompat.getColor(context, R.color.m_special_button_text))
        val librarySegmentedControlTintColor = getColorWithFallBack(
            "library_segmented_control_tint_color", json,
            ContextCompat.getColor(context, R.color.m_default_color_accent))
        val buyButtonHighlightedTextColor = getColorWithFallBack(
            "primary_button_highlighted_text_color", json,
            ContextCompat.getColor(context, R.color.m_button_text))
        val subscribeButtonHighlightedTextColor = getColorWithFallBack(
            "purchase_button_highlighted_text_color", json,
            ContextCompat.getColor(context, R.color.m_special_button_text))

        // The tab-bar colors are grouped into their own object. parseUIConfiguration later reads
        // the selected and unselected title colors from it.
        val tabBarBackgroundColor = getColorWithFallBack("tab_bar_background_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_background))
        val tabBarTintColor = getColorWithFallBack("tab_bar_tint_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectionViewColor = getColorWithFallBack("tab_bar_selection_view_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarSelectedItemTitleColor = getColorWithFallBack("tab_bar_selected_item_title_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectedItemTintColor = getColorWithFallBack("tab_bar_selected_item_tint_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarUnselectedItemTintColor = getColorWithFallBack("tab_bar_unselected_item_tint_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarUnselectedItemTitleColor = getColorWithFallBack("tab_bar_unselected_item_title_color", json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarSelectionViewImageBackgroundColor = getColorWithFallBack("tab_bar_selection_view_background_color", json, 0)

        val latestIssuesTopViewGradientColors = mutableListOf<Int>()
        // Gradient entries get only a "#" prefix, with no alpha reordering as in getColorString.
        // So an 8-character entry is read in Android's AARRGGBB order, and "ff0000" becomes
        // "#ff0000".
        if (json.has("main_issues_background_gradient_colors")) {
            // If the key holds something other than an array, getJSONArray throws. That exception
            // ends colour parsing and is logged in parse().
            val gradientColorsJSONArray = getJSONArray("main_issues_background_gradient_colors", json)
            val count = gradientColorsJSONArray?.let { it.length() } ?: 0
            for (i in 0 until count) {
                latestIssuesTopViewGradientColors.add(Color.parseColor("#" + gradientColorsJSONArray!!.getString(i)))
            }
        } else
            latestIssuesTopViewGradientColors.add(0)

        val tabBarColorConfig = TabBarColorConfiguration(
            tabBarBackgroundColor,
            tabBarTintColor,
            tabBarSelectionViewColor,
            tabBarSelectedItemTitleColor,
            tabBarSelectedItemTintColor,
            tabBarUnselectedItemTintColor,
            tabBarUnselectedItemTitleColor,
            tabBarSelectionViewImageBackgroundColor,
        )

        // Reader colors come from the nested "maggio_reader" object and are stored inside the same
        // AppColorConfiguration.
        val maggioReaderColorsConfig = parseReaderColorsConfiguration(json)

        // Like the other configuration objects, this one is built from positional arguments whose
        // order must match the constructor.
        config.colorsConfiguration = AppColorConfiguration(
            newsTitleColor,
            tintColor,
            newsBgColor,
            libraryThumbnailTitleColor,
            libraryBgColor,
            productsBgColor,
            buyBuotnTextColor,
            buyButtonTintColor,
            subscribeButtonTextColor,
            subscribeButtonTintColor,
            latestIssueStripBgColor,
            pastIssueStripTextColor,
            issueBgColor,
            buyButtonBgColor,
            subscribeButtonBgColor,
            pastIssuesStripBgColor,
            buyButtonDisabledTextColor,
            subscribeButtonDisabledTextColor,
            librarySegmentedControlTintColor,
            buyButtonHighlightedTextColor,
            subscribeButtonHighlightedTextColor,
            latestIssuesTopViewGradientColors.toIntArray(),
            tabBarColorConfig,
            maggioReaderColorsConfig
        )
    }

    /**
     * Builds config.newsConfig from the "news" object. A null object leaves the existing value
     * untouched.
     */
    private fun parseNewsConfig(config: AppConfig, newsJSON: JSONObject?) {

        if (newsJSON == null)
            return

        // Remote article settings exist only when "articles_base_url" is present. Otherwise the
        // config's remoteArticlesConfig is null.
        val remoteArticlesConfig = if (newsJSON.has("articles_base_url")) {

            val baseUrl = newsJSON.getString("articles_base_url")
            // A malformed URL throws MalformedURLException. It reaches parse()'s catch, so news,
            // tab and settings parsing all stop.
            val url = URL(baseUrl)
            // The display config is parsed from the "news" object alone, because there is no
            // tab-level object at this point.
            var displayConfig = parseArticlesDisplayConfig(null, newsJSON)
            if (newsJSON.has("default_browser_colors")) {
                // Read with getJSONObject, which throws if "default_browser_colors" is present but
                // not an object.
                val defaultColorsConfig = newsJSON.getJSONObject("default_browser_colors")
                // When "default_browser_colors" exists, each of the three browser colors comes
                // only from it or from the literal default. For example, if that object sets only
                // the tint, the foreground goes back to "#4A4A4A" even when the "news" object set
                // article_browser_foreground_color.
                val articleTintColor    = if (defaultColorsConfig.has("article_browser_tint_color"))
                    getColorString("article_browser_tint_color", defaultColorsConfig)
                          else "#000000"
                val articleForeground   = if (defaultColorsConfig.has("article_browser_foreground_color"))
                    getColorString("article_browser_foreground_color", defaultColorsConfig)
                          else "#4A4A4A"
                val articleDividerColor = if (defaultColorsConfig.has("article_browser_divider_color"))
                    getColorString("article_browser_divider_color", defaultColorsConfig)
                          else "#EBEBEB"
                // Only the three browser colors are replaced. Counter, paymeter colors, close mode
                // and zoom are carried over from the display config parsed above.
                displayConfig = NewsArticlesDisplayConfiguration(
                    Color.parseColor(articleTintColor),
                    Color.parseColor(articleForeground),
                    Color.parseColor(articleDividerColor),
                    displayConfig.showArticleCounter,
                    displayConfig.paymeterBackgroundColor,
                    displayConfig.paymeterTextColor,
                    displayConfig.articleCloseModeRawValue,
                    displayConfig.allowWebViewUserZoom,
                )
            }

            RemoteArticlesConfig(url, displayConfig)
        } else {
            null
        }

        // With a null fallback, an absent key leaves the value null.
        val linkIdExtractorJs = newsJSON.optString("articles_link_id_extractor_js", null)

        // The mode name is matched case-insensitively against the enum constants, so the default
        // "wifi" maps to WIFI. Any unknown name also ends as WIFI, with a warning.
        val defaultOfflineDownloadString = newsJSON.optString("default_offline_download_mode", "wifi")
        var defaultOfflineDownloadMode = NewsOfflineDownloadMode.WIFI
        try {
            defaultOfflineDownloadMode = NewsOfflineDownloadMode.valueOf(defaultOfflineDownloadString.toUpperCase(Locale.ROOT))
        } catch (e:Exception){
            Log.warn("offline download mode not supported, default set to WIFI")
        }

        // optJSONArray gives null when the key is missing or holds a non-array, so the list stays
        // null in both cases.
        val accessEntitlementJSONArray = newsJSON.optJSONArray("access_entitlements")
        val accessEntitlementList = if (accessEntitlementJSONArray != null) {
            val list = mutableListOf<String>()
            (0 until accessEntitlementJSONArray.length()).forEach {
                // getString is applied to each element, so an element that is null in the JSON
                // makes it throw.
                list.add(accessEntitlementJSONArray.getString(it))
            }
            list
        } else {
            null
        }

        val feedFilterFunction = newsJSON.optString("feed_filter_function", null)

        // This object is also what parseTabEntitlements falls back to when a tab sets no
        // entitlements of its own.
        config.newsConfig = NewsConfig(
            remoteArticlesConfig,
            defaultOfflineDownloadMode,
            linkIdExtractorJs,
            feedFilterFunction,
            accessEntitlementList,
        )
    }

    /**
     * Receives the display_config already merged tab over global over built-in defaults. A null
     * input gives null.
     */
    private fun parseNewsDisplayConfiguration(
        configJSON: JSONObject?
    ): NewsListDisplayConfiguration? {

        if (configJSON == null)
            return null

        // The layout type and section-title flag are required. The built-in defaults always
        // provide them, so they are missing only if an override replaces them with a wrong type.
        val layoutType = configJSON.getString("list_layout_type")
        val showSectionTitles = configJSON.getBoolean("show_section_titles")
        // Without "list_background_color" the list background is 0, which is transparent.
        val listBackgroundColor = if (configJSON.has("list_background_color")) {
            Color.parseColor(getColorString("list_background_color", configJSON))
        } else {
            0
        }

        val displayFullWidthImages = configJSON.optBoolean("display_full_width_images_in_small_items_single_column", false)

        // Each layout's style is merged over "common", and the layout's own keys win. For example,
        // the built-in compact title_font_size is 16 and common's is 18, so compact gets 16. A
        // global common title size of 20 would still leave compact at 16, because compact's own
        // key wins.
        val cellStyles = getJSONObject("cell_styles", configJSON)
        val common = getJSONObject("common", cellStyles)
        // The !! holds as long as a layout entry or "common" exists. The built-in defaults always
        // supply "common".
        val compact = mergeJSONDict(getJSONObject("compact", cellStyles), common)!!
        val regular = mergeJSONDict(getJSONObject("regular", cellStyles), common)!!
        val bigSuperWideImage = mergeJSONDict(getJSONObject("bigSuperwideImage", cellStyles), common)!!
        val bigSuperWideNoImage = mergeJSONDict(getJSONObject("bigSuperwideNoImage", cellStyles), common)!!
        val bigRegularImage = mergeJSONDict(getJSONObject("bigRegularImage", cellStyles), common)!!
        val bigRegularNoImage = mergeJSONDict(getJSONObject("bigRegularNoImage", cellStyles), common)!!
        val bigCompactImage = mergeJSONDict(getJSONObject("bigCompactImage", cellStyles), common)!!
        val bigCompactNoImage = mergeJSONDict(getJSONObject("bigCompactNoImage", cellStyles), common)!!
        val smallCompact = mergeJSONDict(getJSONObject("smallCompact", cellStyles), common)!!
        val smallCompactNoImage = mergeJSONDict(getJSONObject("smallCompactNoImage", cellStyles), common)!!
        val smallRegular = mergeJSONDict(getJSONObject("smallRegular", cellStyles), common)!!
        val smallSuperwide = mergeJSONDict(getJSONObject("smallSuperwide", cellStyles), common)!!
        val featuredCompact = mergeJSONDict(getJSONObject("featuredCompact", cellStyles), common)!!
        val featuredRegular = mergeJSONDict(getJSONObject("featuredRegular", cellStyles), common)!!
        val featuredSuperwide = mergeJSONDict(getJSONObject("featuredSuperwide", cellStyles), common)!!
        val smallGroupItemCompact = mergeJSONDict(getJSONObject("smallGroupItemCompact", cellStyles), common)!!
        val smallGroupItemRegular = mergeJSONDict(getJSONObject("smallGroupItemRegular", cellStyles), common)!!
        val smallGroupItemSuperwide = mergeJSONDict(getJSONObject("smallGroupItemSuperwide", cellStyles), common)!!
        // The built-in defaults have no entry for the fullWidthText* or smallLeftRightImage*
        // styles. Unless the config supplies them, these styles come from "common" alone.
        val fullWidthTextCompact = mergeJSONDict(getJSONObject("fullWidthTextCompact", cellStyles), common)!!
        val fullWidthTextRegular = mergeJSONDict(getJSONObject("fullWidthTextRegular", cellStyles), common)!!
        val fullWidthTextSuperwide = mergeJSONDict(getJSONObject("fullWidthTextSuperwide", cellStyles), common)!!
        val smallLeftRightImageCompact = mergeJSONDict(getJSONObject("smallLeftRightImageCompact", cellStyles), common)!!
        val smallLeftRightImageRegular = mergeJSONDict(getJSONObject("smallLeftRightImageRegular", cellStyles), common)!!
        val smallLeftRightImageSuperwide = mergeJSONDict(getJSONObject("smallLeftRightImageSuperwide", cellStyles), common)!!

        // parseCellStyle runs once per layout, so one missing required key in any layout stops the
        // whole list configuration.
        return NewsListDisplayConfiguration(
            layoutType,
            listBackgroundColor,
            showSectionTitles,
            parseCellStyle(compact),
            parseCellStyle(regular),
            parseCellStyle(bigSuperWideImage),
            parseCellStyle(bigSuperWideNoImage),
            parseCellStyle(bigRegularImage),
            parseCellStyle(bigRegularNoImage),
            parseCellStyle(bigCompactImage),
            parseCellStyle(bigCompactNoImage),
            parseCellStyle(smallCompact),
            parseCellStyle(smallCompactNoImage),
            parseCellStyle(smallRegular),
            parseCellStyle(smallSuperwide),
            parseCellStyle(featuredCompact),
            parseCellStyle(featuredRegular),
            parseCellStyle(featuredSuperwide),
            parseCellStyle(smallGroupItemCompact),
            parseCellStyle(smallGroupItemRegular),
            parseCellStyle(smallGroupItemSuperwide),
            parseCellStyle(fullWidthTextCompact),
            parseCellStyle(fullWidthTextRegular),
            parseCellStyle(fullWidthTextSuperwide),
            parseCellStyle(smallLeftRightImageCompact),
            parseCellStyle(smallLeftRightImageRegular),
            parseCellStyle(smallLeftRightImageSuperwide),
            displayFullWidthImages,
        )
    }

    /**
     * Builds the list layout for one tab from three layers with the precedence tab, then global,
     * then built-in. Each layer is deep-merged under the one above it.
     */
    private fun parseNewsListConfig(globalNewsListConfig: JSONObject?, tabNewsListConfig: JSONObject?): NewsListConfiguration {

        var globalDisplayConfig = getJSONObject("display_config", globalNewsListConfig)
        // The built-in JSON string is parsed again on every call, which is once per news tab that
        // has a feed config.
        val defaultNewsListConfig = JSONObject(defaultNewsListDisplayConfig)
        val defaultDisplayConfig = defaultNewsListConfig.getJSONObject("display_config")
        // After this merge globalDisplayConfig is never null, because the defaults always contain
        // "display_config".
        globalDisplayConfig = mergeJSONDict(globalDisplayConfig, defaultDisplayConfig)

        val globalTabNewsDisplayConfig = getJSONObject("display_config", tabNewsListConfig)
        // The tab's display_config is merged over global-plus-defaults. Because that base is
        // non-null, the merge and the parse result are non-null, so the !! holds.
        val newsDisplayConfig = parseNewsDisplayConfiguration(mergeJSONDict(globalTabNewsDisplayConfig, globalDisplayConfig))!!
        val list = NewsListConfiguration(newsDisplayConfig)

        return list
    }

    /**
     * Starts from the resource color and replaces it only when "maggio_reader" has
     * "active_spread_tint_color". The inner has() check and the fallback argument lead to the same
     * result.
     */
    private fun parseReaderColorsConfiguration(json: JSONObject): ReaderColorConfiguration {
        var spreadSelectionTintColor = ContextCompat.getColor(context, R.color.m_spread_selection_frame_color)
        // Throws if "maggio_reader" is present but not an object. The exception ends colour
        // parsing before config.colorsConfiguration is assigned.
        if (json.has("maggio_reader")) {
            val readerJson = json.getJSONObject("maggio_reader")
            if (readerJson.has("active_spread_tint_color"))
                spreadSelectionTintColor = getColorWithFallBack("active_spread_tint_color", readerJson,
                    ContextCompat.getColor(context, R.color.m_spread_selection_frame_color))
        }

        return ReaderColorConfiguration(
            spreadSelectionTintColor
        )
    }

    private fun parseSettings(config: AppConfig, json: JSONObject) {
        // An explicit "hide_news_download_settings" boolean wins. Otherwise the setting is the
        // negation of config.hasDedicatedNewsTabs().
        config.shouldHideNewsDownloadSettings = if(json.has("hide_news_download_settings")){
            json.getBoolean("hide_news_download_settings")
        } else !config.hasDedicatedNewsTabs()

        // The CMP config is derived from config.externalCmpConfigJson, which this parser does not
        // set. It comes from the AppConfig as passed in.
        config.externalCmpConfig = CmpConfig.fromConfig(config.externalCmpConfigJson)
    }

    /**
     * Works on tab objects already on the config. It fills in news settings from the JSON and then
     * keeps only the non-special tabs in config.tabConfigurations.
     */
    private fun parseTabConfigs(config: AppConfig, globalNewsListConfig: JSONObject?, tabArray: JSONArray) {

        // The original array is kept, because both the news-tab pass and the special-tab pass read
        // from it.
        val localTabConfigs = config.tabConfigurations

        val newsTabConfigs = mutableListOf<TabConfiguration>()
        // Order is preserved, so a news tab's index here is its position among non-special tabs.
        for (tabConfig in localTabConfigs) {
            if (!isSpecialTab(tabConfig.name)) {
                newsTabConfigs.add(tabConfig)
            }
        }

        // The i-th news tab reads element i of "tabs_configuration". Tabs without a newsFeedConfig
        // are skipped, but they still take up their index.
        newsTabConfigs.forEachIndexed { index, tabConfig ->
            tabConfig.newsFeedConfig?.let { feedConfig ->
                val tabJSONConfig = tabArray.getJSONObject(index)
                val tabFeedListJSONConfig = getJSONObject("news_feed_config", tabJSONConfig)
                val tabDisplayListJSONConfig = getJSONObject("news_list_config", tabFeedListJSONConfig)
                // allow the tab news display config clobber the config from global news config
                val globalNewsDisplayListJSONConfig = getJSONObject("news_list_config", globalNewsListConfig)
                feedConfig.listConfiguration = parseNewsListConfig(globalNewsDisplayListJSONConfig, tabDisplayListJSONConfig)
                // The tab's whole "news_feed_config" is merged over the whole "news" object.
                // Browser colors and the "article_display" settings can therefore be set globally
                // and overridden per tab.
                feedConfig.articlesDisplayConfiguration = parseArticlesDisplayConfig(tabFeedListJSONConfig, globalNewsListConfig)
                // Must run after parseNewsConfig, because the fallback entitlements come from
                // config.newsConfig.
                feedConfig.accessEntitlementsList = parseTabEntitlements(config.newsConfig, tabFeedListJSONConfig)

            }
        }

        // Special tabs are removed from tabConfigurations here. They are represented from now on
        // only through specialTabsConfiguration.
        config.tabConfigurations = newsTabConfigs.toTypedArray()

        val specialTabConfigs = mutableListOf<TabConfiguration>()
        for (tabConfig in localTabConfigs) {
            if (isSpecialTab(tabConfig.name)) {
                specialTabConfigs.add(tabConfig)
            }
        }

        // Pinning defaults to 2 for any special tab that is not configured.
        var settingsPinning = 2
        var downloadsPinning = 2
        var bookmarksPinning = 2

        // If a special name appears more than once, the last occurrence sets the pinning.
        specialTabConfigs.forEach {
            when (it.name) {
                "_settings_" -> settingsPinning = it.getPinning()
                "_downloads_" -> downloadsPinning = it.getPinning()
                "_bookmarks_" -> bookmarksPinning = it.getPinning()
            }
        }
        // The constructor order is bookmarks, downloads, settings, which differs from the order
        // the variables are declared in above.
        config.specialTabsConfiguration = SpecialTabsConfiguration(
            bookmarksPinning,
            downloadsPinning,
            settingsPinning
        )
    }

    /**
     * Returns the tab's own entitlements if it has them, otherwise the global ones. A tab list
     * replaces the global list entirely and is never merged with it. An empty JSON array gives an
     * empty list.
     */
    private fun parseTabEntitlements(config: NewsConfig?,
                          tabFeedListJSONConfig: JSONObject?): List<String>? {
        // Without a news config the result is null even when the tab lists its own entitlements.
        if (config == null) { return null }
        if (tabFeedListJSONConfig == null) { return config.accessEntitlements }
        // optJSONArray treats a missing key and a non-array value alike, and both fall back to the
        // global list.
        val list = tabFeedListJSONConfig.optJSONArray("access_entitlements")
        return if (list != null) {
            val localList = mutableListOf<String>()
            (0 until list.length()).forEach {
                localList.add(list.getString(it))
            }
            localList
        } else {
            config.accessEntitlements
        }
    }

    /**
     * Reads from config.colorsConfiguration, so it depends on parseColorsConfiguration having
     * already assigned it in parse().
     */
    private fun parseUIConfiguration(config: AppConfig, json: JSONObject) {
        // Integer defaults apply when the keys are absent: selection height 2, top and bottom
        // padding 20.
        val selectionViewHeight = json.optInt("tab_bar_selection_view_height", 2)
        val viewTopPadding = json.optInt("tab_bar_view_top_padding", 20)
        val viewBottomPadding = json.optInt("tab_bar_view_bottom_padding", 20)

        // Font names and weights stay null when absent. Title sizes default to 18.
        val selectedItemTitleFontName   = json.optString("tab_bar_selected_item_title_font_name", null)
        val selectedItemTitleFontSize   = json.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val selectedItemTitleFontWeight = json.optString("tab_bar_selected_item_title_font_weight", null)

        val unselectedItemTitleFontName   = json.optString("tab_bar_unselected_item_title_font_name", null)
        val unselectedItemTitleFontSize   = json.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat()
        val unselectedItemTitleFontWeight = json.optString("tab_bar_unselected_item_title_font_weight", null)

        // The lambda captures the name and weight and defers the call to typefaceWith until the
        // style invokes the factory. The title color is fixed now, from the already-parsed tab-bar
        // colors.
        val selectedItemTitleTextViewStyle = TextViewStyle(
                           typefaceFactory = { typefaceWith(selectedItemTitleFontName, selectedItemTitleFontWeight)},
                           textSizeSP = selectedItemTitleFontSize,
                           lineHeightMode = LineHeightMode.DEFAULT,
                           color = config.colorsConfiguration.tabBarColorConfiguration.tabBarSelectedItemTitleColor,
                           uppercase = false
        )
        val unselectedItemTitleTextViewStyle = TextViewStyle(
            typefaceFactory = { typefaceWith(unselectedItemTitleFontName, unselectedItemTitleFontWeight)},
            textSizeSP = unselectedItemTitleFontSize,
            lineHeightMode = LineHeightMode.DEFAULT,
            color = config.colorsConfiguration.tabBarColorConfiguration.tabBarUnselectedItemTitleColor,
            uppercase = false
        )

        // Arguments are positional: the selection height and the two paddings come first, then the
        // selected and unselected title styles.
        config.appUiConfiguration = AppUiConfiguration(
            selectionViewHeight,
            viewTopPadding,
            viewBottomPadding,
            selectedItemTitleTextViewStyle,
            unselectedItemTitleTextViewStyle)
    }

    /**
     * A configured font name always wins, and the weight is then ignored. The weight is used only
     * when no name is given.
     */
    private fun typefaceWith(fontName: String?, fontWeight: String?): Typeface {
        fontName?.let {
            return TypefaceFactory.typefaceFromName(fontName)
        }
        // The four weights map to sans-serif family names, all created with Typeface.NORMAL. A
        // null or unknown weight uses "sans-serif-regular".
        return when (fontWeight) {
            "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
            "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            "bold" -> Typeface.create("sans-serif-bold", Typeface.NORMAL)
            else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
        }
    }

    /**
     * The built-in base layer of the news-list layout, in the same JSON shape the app config uses.
     * Colors are in the config format (RRGGBB or RRGGBBAA), so for example "ffffffe5" becomes
     * "#e5ffffff" via getColorString. "common" supplies every key parseCellStyle requires, and the
     * other entries override only sizes and colors.
     */
    private val defaultNewsListDisplayConfig: String = """
            {
               "display_config": {
                  "list_layout_type": "single_column",
                  "show_section_titles": false,
                  "cell_styles": {
                     "common": {
                        "background_color": "ffffff",
        
                        "section_divider_background_color": "007aff",
                        "title_font_size": 18,
                        "title_color": "000000",
                        "title_font_name": "default-bold",
                        "date_color": "999999",
                        "date_font_name": "default",
                        "date_font_size": 11,
                        "summary_color": "333333",
                        "summary_font_name": "default",
                        "summary_font_size": 15,
                        "kicker_color": "007aff",
                        "kicker_font_name": "default-bold",
                        "kicker_font_size": 12,
                        "feed_title_font_name": "default-bold",
                        "feed_title_color": "7f7f7f",
                        "feed_title_font_size": 12,
                        "byline_color": "000000",
                        "byline_font_name": "default-bold",
                        "byline_font_size": 12,
        
                        "list_group_title_font_name": "default-bold",
                        "list_group_title_color": "007aff",
                        "list_group_title_font_size": 18,
        
                        "list_item_title_font_name": "default-bold",
                        "list_item_title_color": "000000",
                        "list_item_title_font_size": 15,
        
                        "list_item_date_font_name": "default-monospaced-digits",
                        "list_item_date_color": "999999",
                        "list_item_date_font_size": 14,
        
                        "section_divider_title_font_name": "default-bold",
                        "section_divider_title_color": "000000",
                        "section_divider_title_font_size": 16,
        
                        "feature_background_color": "e0e0e0",
        
                        "status_label_font_name": "default",
                        "status_label_font_size": 14,
                        "status_label_color": "cf193c",
                        "status_label_background_color": "00000000"
                     },
        
                     "compact": {
                        "title_font_size": 16,
                        "date_font_size": 11,
                        "summary_font_size": 13,
                        "kicker_font_size": 12,
                        "byline_font_size": 12,
        
                        "status_label_font_size": 14,
                        "status_label_overlay_font_size": 13,
        
                        "list_group_title_font_size": 10,
                        "feed_title_font_size": 12,
                        "list_item_title_font_size": 12,
                        "list_item_date_font_size": 12,
        
                        "section_divider_title_font_size": 16
                     },
        
                     "regular": {
                        "title_font_size": 22,
                        "date_font_size": 11,
                        "summary_font_size": 15,
                        "kicker_font_size": 12,
                        "byline_font_size": 12,
        
                        "status_label_font_size": 14,
                        "status_label_overlay_font_size": 13,
        
                        "list_group_title_font_size": 10,
                        "feed_title_font_size": 12,
                        "list_item_title_font_size": 12,
                        "list_item_date_font_size": 12,
        
                        "section_divider_title_font_size": 16
                     },
        
                     "bigSuperwideImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "summary_font_size": 18,
                        "date_font_size": 12,
                        "background_color": "f6f6f6"
                     },
                     "bigSuperwideNoImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "summary_font_size": 18,
                        "date_font_size": 12,
                        "background_color": "f6f6f6"
                     },
                     "bigRegularImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 34,
                        "summary_font_size": 20,
                        "date_font_size": 13
                     },
                     "bigRegularNoImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 34,
                        "summary_font_size": 20,
                        "date_font_size": 13
                     },
                     "bigCompactImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 30,
                        "summary_font_size": 19,
                        "date_font_size": 13
                     },
                     "bigCompactNoImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 30,
                        "summary_font_size": 19,
                        "date_font_size": 13
                     },
        
                     "smallCompact": {
                        "kicker_font_size": 13,
                        "title_font_size": 20,
                        "summary_font_size": 16,
                        "date_font_size": 13,
        
                        "status_label_font_size": 13,
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "smallCompactNoImage": {
                        "kicker_font_size": 13,
                        "title_font_size": 20,
                        "summary_font_size": 16,
                        "date_font_size": 13,
        
                        "status_label_font_size": 13,
                        "status_label_color": "cf193c",
                        "status_label_background_color": "00000000"
                     },
                     "smallRegular": {
                        "kicker_font_size": 13,
                        "title_font_size": 21,
                        "summary_font_size": 16,
                        "date_font_size": 13,
        
                        "status_label_font_size": 13,
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
        
                     },
                     "smallSuperwide": {
                        "kicker_font_size": 13,
                        "title_font_size": 22,
                        "summary_font_size": 16,
                        "date_font_size": 13,
        
                        "status_label_font_size": 13,
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "smallGroupItemCompact": {
                        "list_item_title_font_size": 16
                     },
                     "smallGroupItemRegular": {
                        "list_item_title_font_size": 16
                     },
                     "smallGroupItemSuperwide": {
                        "list_item_title_font_size": 16
                     },
        
                     "featuredCompact": {
                        "kicker_font_size": 12,
                        "title_font_size": 27,
                        "byline_font_size": 12,
                        "date_font_size": 12,
        
                        "title_color": "ffffff",
                        "byline_color": "ffffffe5",
                        "date_color": "ffffffb2",
        
                        "feature_background_color": "000000",
        
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "featuredRegular": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "byline_font_size": 14,
                        "date_font_size": 14,
        
                        "title_color": "ffffff",
                        "byline_color": "ffffffe5",
                        "date_color": "c3c3c3",
        
                        "feature_background_color": "000000",
        
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "featuredSuperwide": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "byline_font_size": 14,
                        "date_font_size": 14,
        
                        "title_color": "ffffff",
                        "byline_color": "ffffffe5",
                        "date_color": "c3c3c3",
        
                        "feature_background_color": "000000",
        
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     }
        
                  }
               }
            }
        """.trimIndent()
}
