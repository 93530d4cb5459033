/*
 * Writes app config JSON into a private preferences file and reads it back through a new
 * UserProfile's getAppConfig. parse swaps single quotes for double quotes so the JSON can be
 * written inline. setUp clears the static mAppConfig field, so a config left there by one parse
 * doesn't carry over to the next. The tests cover how tabs inherit feed settings, how special tabs
 * are pulled out along with their pinning, how colours and UI padding are read with and without
 * tabs, and when the news download settings hide.
 */
package fi.selbenix.maggio.library.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.ArticleCloseMode;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The stored app config read back through UserProfile: Gson's fields, then AppConfigParser's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigParserTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A separate preferences file, so the default preferences stay untouched.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("appconfig-test", 0);

    @Before
    public void setUp() {
        UserProfile.mAppConfig = null;
    }

    private AppConfig parse(String json) {
        // Because of the swap, the JSON here can't contain a literal single quote.
        prefs.edit().putString(UserProfile.KEY_APP_CONFIG, json.replace('\'', '"')).commit();
        // Built on each call, so every parse reads the string just written.
        return new UserProfile(prefs, context).getAppConfig();
    }

    /**
     * Shared tabs: the news group lists top and local. Top overrides entitlements, close mode,
     * layout and the compact title size. Local has only a feed URL, and Paper is a product tab
     * with no feed. _bookmarks_ and _settings_ are special tabs.
     */
    private static final String TABS = "'tab_groups':[{'name':'news','icon':'i','tabs':['top','local'],"
            + "'feed_selection_editor_html_asset':'e.html','search_base_url':'https://s.example'}],"
            + "'tabs_configuration':["
            + "{'name':'Top','identifier':'top','pinning':'left','news_feed_config':{'url':'https://f.example/top',"
            + "  'access_entitlements':['tab-only'],'article_display':{'article_close_mode':'Section_Name'},"
            + "  'news_list_config':{'display_config':{'list_layout_type':'tab_layout',"
            + "    'cell_styles':{'compact':{'title_font_size':30}}}}}},"
            + "{'name':'Local','identifier':'local','news_feed_config':{'url':'https://f.example/local'}},"
            + "{'name':'Paper','identifier':'paper','main_product_tags':['p1']},"
            + "{'name':'_bookmarks_','pinning':'left'},"
            + "{'name':'_settings_'}]";

    @Test
    public void tabsTakeTheirFeedSettingsFromTheirOwnEntryThenTheNewsConfigThenTheDefaults() {
        // The news block holds the global values that tabs fall back to: entitlement news, global
        // layout, section titles on, and a common title size of 20.
        AppConfig config = parse("{'news':{'access_entitlements':['news'],"
                + "'news_list_config':{'display_config':{'list_layout_type':'global_layout','show_section_titles':true,"
                + "  'cell_styles':{'common':{'title_font_size':20}}}}}," + TABS + "}");

        // The special tabs leave the tab list; only the three content tabs remain, in order.
        String[] names = Arrays.stream(config.tabConfigurations).map(t -> t.name).toArray(String[]::new);
        // Paper stays even without a feed, so a tab needs no feed to count as a content tab.
        assertEquals(Arrays.asList("Top", "Local", "Paper"), Arrays.asList(names));
        assertEquals(TabConfiguration.PINNING_LEFT, config.tabConfigurations[0].getPinning());

        NewsFeedClientConfiguration top = config.tabConfigurations[0].newsFeedConfig;
        NewsFeedClientConfiguration local = config.tabConfigurations[1].newsFeedConfig;
        assertEquals(Arrays.asList("tab-only"), top.getAccessEntitlementsList());
        // Local has no access_entitlements of its own, so it takes the news block's list.
        assertEquals(Arrays.asList("news"), local.getAccessEntitlementsList());
        assertEquals(ArticleCloseMode.SECTION_NAME, top.getArticlesDisplayConfiguration().getArticleCloseMode());
        // Neither Local nor the news block sets a close mode, so the built-in CLOSE_BUTTON
        // applies.
        assertEquals(ArticleCloseMode.CLOSE_BUTTON, local.getArticlesDisplayConfiguration().getArticleCloseMode());

        NewsListDisplayConfiguration topList = top.getListConfiguration().getListDisplayConfig();
        NewsListDisplayConfiguration localList = local.getListConfiguration().getListDisplayConfig();
        // Tab over global news config over built-in defaults, key by key and per cell style over "common".
        assertEquals(30f, topList.getCompactCellStyle().getTitleStyle().getFontSize(), 0f);
        // Local's compact title is 16 while its small group item compact title is 20, taken from
        // common; so common reaches one style but not the other, which keeps its built-in size.
        assertEquals(16f, localList.getCompactCellStyle().getTitleStyle().getFontSize(), 0f);
        assertEquals(20f, localList.getSmallGroupItemCompactCellStyle().getTitleStyle().getFontSize(), 0f);
        // Top sets no show_section_titles, so it takes true from the news block.
        assertTrue(topList.getShowSectionTitles());

        // Present special tabs pin as configured (none = 0); the absent downloads tab pins right.
        assertEquals(TabConfiguration.PINNING_LEFT, config.specialTabsConfiguration.getBookmarksPinning());
        // _settings_ is present without pinning, which gives PINNING_NONE.
        assertEquals(TabConfiguration.PINNING_NONE, config.specialTabsConfiguration.getSettingsPinning());
        assertEquals(TabConfiguration.PINNING_RIGHT, config.specialTabsConfiguration.getDownloadsPinning());

        // News tabs exist, so the news download settings show unless the config hides them.
        assertFalse(config.shouldHideNewsDownloadSettings);
        TabGroupConfig group = config.getGroupConfig("news");
        // The news group's type is EDITABLE_FEED, and it knows the tab ids it lists.
        assertEquals(TabGroupConfig.Type.EDITABLE_FEED, group.getType());
        assertTrue(group.hasTabId("local"));
        // An unknown group name gives null.
        assertNull(config.getGroupConfig("other"));
    }

    @Test
    public void withoutTabsOnlyColorsAndUiAreParsed() {
        // No tabs_configuration here, only colours, one padding and a news block.
        AppConfig config = parse("{'tab_bar_background_color':'11223380','tab_bar_view_top_padding':5,"
                + "'main_issues_background_gradient_colors':['80112233'],'news':{'access_entitlements':['n']}}");

        // Config colors are RRGGBBAA, except the gradient entries, which are read as AARRGGBB.
        assertEquals(0x80112233, config.colorsConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor());
        assertEquals(0x80112233, config.colorsConfiguration.getMainIssuesBackgroundGradientColorsArray()[0]);
        assertEquals(5, config.appUiConfiguration.getTabBarViewTopPaddingDP());
        // Bottom padding isn't in the JSON, so 20 comes from the defaults.
        assertEquals(20, config.appUiConfiguration.getTabBarViewBottomPaddingDP());
        // Without tabs, the news block isn't kept and there are no special tabs, even though news
        // is present.
        assertNull(config.newsConfig);
        assertNull(config.specialTabsConfiguration);
        assertFalse(config.shouldHideNewsDownloadSettings);
    }

    @Test
    public void newsDownloadSettingsHideWithoutNewsTabsUnlessConfigured() {
        String paperOnly = "'tabs_configuration':[{'name':'Paper','main_product_tags':['p1']}]";
        // Only a product tab and no news feed tab, so the settings hide by default.
        assertTrue(parse("{" + paperOnly + "}").shouldHideNewsDownloadSettings);
        // Cleared again, so the second parse doesn't get the first one's cached config.
        UserProfile.mAppConfig = null;
        // An explicit false overrides the default hiding.
        assertFalse(parse("{'hide_news_download_settings':false," + paperOnly + "}").shouldHideNewsDownloadSettings);
    }
}
