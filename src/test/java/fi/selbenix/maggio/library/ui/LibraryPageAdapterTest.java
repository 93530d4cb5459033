/*
 * Tests how LibraryPageAdapter maps tab configurations to page fragments, tab groups and change
 * notices. A single adapter is built per test over a real FragmentActivity's fragment manager. Its
 * callback records the boolean it reports after each set of tabs, and its n3k supplier reads a
 * field the test can flip. The singletons for entitlements and locale must be configured before
 * the adapter exists, which localeContext does as the adapter's first argument is evaluated.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.SpringboardConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.News3000Fragment;
import fi.selbenix.maggio.library.news.NewsFragment;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.ui.tabs.TabGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Runs with the plain Application, so none of the app's own start-up code runs before these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryPageAdapterTest {
    /**
     * Holds one entry for each call of the adapter's pages-changed callback, in call order.
     */
    private final List<Boolean> pagesChanged = new ArrayList<>();
    /**
     * The adapter calls the supplier each time it builds a page, so flipping this field changes
     * only pages built afterward.
     */
    private boolean n3k;
    private final LibraryPageAdapter adapter = new LibraryPageAdapter(localeContext(),
            Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager(),
            RuntimeEnvironment.getApplication(), null, pagesChanged::add, null, () -> n3k, "group");

    /** The issue pages read their strings through the app's locale context, the springboard its entitlements. */
    private static LocaleContext localeContext() {
        // Both holders are process-wide singletons, so they must be configured before the pages
        // that read them are built.
        MultiEntitlementsProviderHolder.INSTANCE.configure(Collections.emptyList());
        LocaleContextHolder.INSTANCE.configure(RuntimeEnvironment.getApplication(), Locale.ROOT);
        return LocaleContextHolder.INSTANCE.getLocaleContext();
    }

    private static TabConfiguration tab(String identifier) {
        TabConfiguration tab = new TabConfiguration();
        tab.identifier = identifier;
        return tab;
    }

    private static NewsFeedClientConfiguration feed(String adSlot) {
        // The feed URL is derived from the ad slot, so each feed is distinct even when only the
        // slot differs.
        return new NewsFeedClientConfiguration("https://feed.example/" + adSlot, null, null, null, adSlot, null, null, null, null);
    }

    @Test
    public void eachTabKindGetsItsPage() {
        TabConfiguration news = tab("news");
        news.newsFeedConfig = feed(null);
        TabConfiguration issues = tab("issues");
        issues.mainProductTags = new String[]{"p"};
        issues.newsFeedConfig = feed("slot1");
        TabConfiguration web = tab("web");
        web.contentUrl = "https://web.example/";
        web.productTags = new String[]{"p"};
        TabConfiguration products = tab("products");
        products.productTags = new String[]{"p"};
        products.newsFeedConfig = feed("slot2");
        TabConfiguration springboard = tab("board");
        springboard.springboardConfig = new SpringboardConfig(Arrays.asList("products", "news", "web"), null, null, null, null, null);
        // The underscored identifiers name special tabs, and "empty" has no content of any kind.
        adapter.setTabConfigurations(new TabConfiguration[]{news, issues, web, products, springboard, tab("_bookmarks_"),
                tab("_downloads_"), tab("_settings_"), tab("empty")}, new SpecialTabsConfiguration(1, 0, 2));

        // A news feed with product tags of any kind is not a news tab.
        List<Class<?>> expected = Arrays.asList(NewsFragment.class, LatestIssuesFragment.class, WebFragment.class,
                ProductsFragment.class, SpringboardFragment.class, BookmarksFragment.class, DownloadedIssuesFragment.class,
                SettingsPageFragment.class, Fragment.class);
        // getItem builds a fresh page for each position, and the loop checks the page's class in
        // tab order.
        for (int i = 0; i < expected.size(); i++) {
            assertSame("tab " + i, expected.get(i), adapter.getItem(i).getClass());
        }
        assertEquals(null, adapter.getFragmentAt(8));
        // Every news page gets the first ad slot of all the tabs.
        assertEquals("slot1", adapter.getItem(0).getArguments().getString("global_ad_slot_identifier"));
        n3k = true;
        // With the supplier now true, the same news tab builds the n3k fragment instead.
        assertSame(News3000Fragment.class, adapter.getItem(0).getClass());

        // The springboard lists the tabs of its product tags in its own order, skipping one without product tags.
        SpringboardTabsInfo boardTabs = (SpringboardTabsInfo) adapter.getItem(4).getArguments().getSerializable("products");
        assertEquals(2, boardTabs.getProductTags().length);
        assertEquals("products", boardTabs.getProductTags()[0].getIdentifier());
        assertEquals("web", boardTabs.getProductTags()[1].getIdentifier());
    }

    @Test
    public void specialTabsPinAsConfiguredOthersByTheirOwnPinning() {
        TabConfiguration left = tab("left");
        left.pinning = "left";
        adapter.setTabConfigurations(new TabConfiguration[]{left, tab("plain"), tab("_bookmarks_"), tab("_settings_")},
                new SpecialTabsConfiguration(1, 1, 0));

        // A tab's own pinning decides its group, and a tab without pinning is centred. The special
        // tabs take their groups from the SpecialTabsConfiguration and not from their own pinning
        // field.
        assertEquals(TabGroup.TAB_GROUP_LEFT, adapter.getTabTitleProvider().getTabGroup(0));
        assertEquals(TabGroup.TAB_GROUP_CENTER, adapter.getTabTitleProvider().getTabGroup(1));
        assertEquals(TabGroup.TAB_GROUP_LEFT, adapter.getTabTitleProvider().getTabGroup(2));
        assertEquals(TabGroup.TAB_GROUP_CENTER, adapter.getTabTitleProvider().getTabGroup(3));
    }

    @Test
    public void onlyAChangeAfterTheFirstTabsClearsTheIssues() {
        SpecialTabsConfiguration special = new SpecialTabsConfiguration(2, 2, 2);
        adapter.setTabConfigurations(new TabConfiguration[]{tab("a")}, special);
        adapter.setTabConfigurations(new TabConfiguration[]{tab("a")}, special);
        adapter.setTabConfigurations(new TabConfiguration[]{tab("b")}, special);
        // Setting the same tabs twice reports false both times. Only the change from "a" to "b"
        // reports true.
        assertEquals(Arrays.asList(false, false, true), pagesChanged);
        // Positions are found by identifier, so "b" is at 0 after it replaces "a".
        assertEquals(0, adapter.getItemPosition("b"));
    }
}
