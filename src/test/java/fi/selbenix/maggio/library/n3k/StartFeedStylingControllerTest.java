/*
 * Calls the FeedStylingController of the n3k news tab's first page directly, building loads the
 * way `load` describes, while the real list stays subscribed. Two latches hold the first load
 * inside its START event until a second load has been issued. The test then checks that the list
 * shows the second feed's headline and not the first's. A third load repeats the second feed's
 * items; after its END event the list's refreshing flag stays set until the main looper is idled.
 */
package fi.selbenix.maggio.library.n3k;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsItem;
import fi.selbenix.maggio.library.news.StartNewsListTest;
import fi.selbenix.maggio.library.news.StartNewsSearchTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;
import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.testing.MainLooper;

/**
 * From the start, on the n3k news tab: a load that comes while another runs is laid out when that
 * one ends, and a load of the same items again (skip layout) reaches the tab's News3000ListController
 * on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFeedStylingControllerTest {

    @Test
    public void secondLoadIsLaidOutAndItsSkipReachesTheListOnTheMainThread() throws Exception {
        ContentServer server = StartSupport.serve(StartNewsSearchTest.n3kData());
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Uutiset");
            View[] title = new View[1];
            // `title` is a one-element array, so the lambda can keep the found view while its
            // non-null test serves as the wait condition.
            MainLooper.runUntil(() -> (title[0] = StartNewsListTest.findText(library.getWindow().getDecorView(), "Myrsky kaatoi puita Jyväskylässä")) != null, 30_000);
            SwipeRefreshLayout list = listOf(title[0]);
            // `items` waits for each tab's provider to have a successful update, so both feeds are
            // available before any manual load.
            NewsItem[] kotimaa = items("kotimaa");
            NewsItem[] urheilu = items("urheilu");
            // The first page's list (kotimaa) subscribes to this controller.
            FeedStylingController controller = FeedStylingControllerHolder.INSTANCE.getFeedStylingController("Uutiset-0");

            // The first load holds at its start until the second one has come.
            CountDownLatch started = new CountDownLatch(1);
            CountDownLatch second = new CountDownLatch(1);
            // The subscriber blocks the thread that delivers START, so the first load cannot get
            // past its start until `second` is counted down. The `getCount` test limits the hold
            // to the first START only.
            Disposable hold = controller.getLoadEventObservable().subscribe(event -> {
                if (event == FeedStylingController.LoadEvent.START && started.getCount() > 0) {
                    started.countDown();
                    second.await(20, TimeUnit.SECONDS);
                }
            });
            load(controller, kotimaa, list);
            // Waiting on `started` makes sure the first load is inside its hold before the second
            // is issued, so the two loads overlap.
            assertTrue(started.await(20, TimeUnit.SECONDS));
            load(controller, urheilu, list);
            second.countDown();
            // The subscriber is removed once the hold is released, so later loads emit their
            // events with nothing blocking.
            hold.dispose();
            MainLooper.runUntil(() -> StartNewsListTest.findText(list, "Hiihtokausi alkaa Laajavuoressa") != null, 20_000);
            // The first feed's headline must be gone, so the queued second load was laid out after
            // the held one instead of being dropped.
            assertNull(StartNewsListTest.findText(list, "Myrsky kaatoi puita Jyväskylässä"));

            // The same items again skip the layout; the list leaves its refreshing state on the main looper.
            list.setRefreshing(true);
            CountDownLatch ended = new CountDownLatch(1);
            Disposable end = controller.getLoadEventObservable().subscribe(event -> {
                if (event == FeedStylingController.LoadEvent.END) {
                    ended.countDown();
                }
            });
            load(controller, urheilu, list);
            assertTrue(ended.await(20, TimeUnit.SECONDS));
            end.dispose();
            // END has already fired, yet the flag set before the load is still true, so the skip
            // has not reached the list on the loading thread.
            assertTrue("changed off the main thread", list.isRefreshing());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(list.isRefreshing());
        } finally {
            server.stop();
        }
    }

    /** The news list (its refresh container) that holds the view. */
    private static SwipeRefreshLayout listOf(View view) {
        // Walks up the parents until it reaches a SwipeRefreshLayout. With none above, the walk
        // ends in a parent that is not a View, or null, and throws instead of returning null.
        return view instanceof SwipeRefreshLayout ? (SwipeRefreshLayout) view : listOf((View) view.getParent());
    }

    /** The items of the tab's feed, once its provider has it. */
    private static NewsItem[] items(String tabId) {
        NewsFeedProvider provider = NewsFeedProviderFactoryHolder.INSTANCE.getFactory().getNewsFeedProviderFromTabId(tabId);
        MainLooper.runUntil(() -> provider.getLastSuccessfulUpdate() != null, 20_000);
        return provider.getLastSuccessfulUpdate().getItems();
    }

    /** A load as News3000ListController makes it: the app's layouts and asset pack, the screen in points. */
    private static void load(FeedStylingController controller, NewsItem[] items, View list) {
        DisplayMetrics screen = list.getResources().getDisplayMetrics();
        // The font scale is scaledDensity divided by density, and the rect is the screen in
        // points. For example, 1080 by 1920 pixels at density 3 gives a 360 by 640 rect. The
        // config's current value is read at once, so it must already be present.
        controller.load(items, ConfigSelectorHolder.INSTANCE.getCurrentValueObservable().getValue().getLayoutSpec(),
                AssetPackHolder.INSTANCE.getCachingAssetAccess(), screen.scaledDensity / screen.density,
                new ViewInfo(ColorMode.LIGHT, screen.density, new LayoutRect(0.0, 0.0, screen.widthPixels / screen.density, screen.heightPixels / screen.density)),
                null);
    }
}
