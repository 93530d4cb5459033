/*
 * Unit-tests the monthly news meter and the paywall built on it. The clock and the timer factory
 * are injected as lambdas, so a test moves time by assigning now and runs the month's turn by
 * invoking the block the meter scheduled. The preference store is real. The entitlements provider
 * grants access only to the "digi" product, and only when digiAccess says so, which lets the
 * second test switch a subscription on partway through.
 */
package fi.selbenix.maggio.library.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.maggio.library.news.NewsArticle;

/** The news meter's rules: the count in the calendar month, the month's turn, and what is never metered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsPaywallMeterTest {
    /**
     * Calendar months count from 0, so month 11 is December. The meter reads this field through
     * the clock lambda each time, so a later assignment moves its time.
     */
    private Date now = new GregorianCalendar(2026, 11, 14, 12, 0).getTime();
    private final List<Date> timers = new ArrayList<>();
    private final List<Runnable> timerBlocks = new ArrayList<>();
    /**
     * The meter allows two free articles per calendar month. The timer factory records each due
     * date and block and returns a handle that does nothing, so timers fire only when a test runs
     * them.
     */
    private final NewsPaywallMeter meter = new NewsPaywallMeter(
            new Gson().fromJson("{\"free_articles_for_period\": 2, \"calendar_period\": \"month\"}", NewsPaywallMeterConfig.class),
            new SharedPreferencesMeterDataStore(RuntimeEnvironment.getApplication()), () -> now,
            (date, block) -> {
                timers.add(date);
                timerBlocks.add(block::invoke);
                return (delay, b) -> { };
            });
    /**
     * Starts as NO_ACCESS. A test changes this field to grant the subscription while the same
     * paywall is in use.
     */
    private IssueAccess digiAccess = IssueAccess.NO_ACCESS;

    private final IssueAccessInformationProvider entitlements = new IssueAccessInformationProvider() {
        @Override public EntitlementsSource getIdentifier() { return EntitlementsSource.LOGIN; }
        @Override public IssueAccess accessToEverything() { return IssueAccess.NO_ACCESS; }
        @Override public IssueAccess accessToIssue(CatalogEntry entry) { return IssueAccess.NO_ACCESS; }
        // Only the "digi" tag consults the field. Every other tag and every issue is always
        // denied.
        @Override public IssueAccess accessToProduct(String tag) { return tag.equals("digi") ? digiAccess : IssueAccess.NO_ACCESS; }
        @Override public void addAccessInformationUpdatesListener(Listener listener) { }
        @Override public void removeAccessInformationUpdatesListener(Listener listener) { }
    };

    private static NewsArticle article(boolean freeFullArticleAccess) {
        // A random id makes each article new to the meter, so every request for it counts as a
        // first read.
        NewsArticle article = new Gson().fromJson("{\"id\": \"" + UUID.randomUUID() + "\"}", NewsArticle.class);
        article.newsFeedAccessConfig = new NewsFeedAccessConfig(freeFullArticleAccess, null);
        return article;
    }

    @Test
    public void countsFreeArticlesUntilTheMonthTurns() {
        UUID first = UUID.randomUUID();
        meter.useFreeArticle(first);
        meter.useFreeArticle(UUID.randomUUID());
        UUID third = UUID.randomUUID();
        // The limit is two, so the third article is not granted and no free articles remain.
        meter.useFreeArticle(third);
        assertEquals(0, meter.numberOfRemainingFreeArticles());
        assertTrue(meter.hasAccessTo(first));
        assertFalse(meter.hasAccessTo(third));

        // The meter has scheduled its reset for midnight at the start of the next month.
        assertEquals(new GregorianCalendar(2027, 0, 1).getTime(), timers.get(0));
        now = new GregorianCalendar(2027, 0, 1, 0, 1).getTime();
        // Running the block after moving the clock a minute past midnight performs the turn. The
        // meter then schedules the following month's reset, restores both free articles and
        // forgets the articles it granted earlier.
        timerBlocks.get(0).run();
        assertEquals(new GregorianCalendar(2027, 1, 1).getTime(), timers.get(1));
        assertEquals(2, meter.numberOfRemainingFreeArticles());
        assertFalse(meter.hasAccessTo(first));
    }

    @Test
    public void freeArticlesAndEntitledUsersAreNeverMetered() {
        NewsPaywall paywall = new NewsPaywall(meter, entitlements, java.util.List.of("digi"));
        NewsArticle read = article(false);
        // The first two metered requests use up both free articles.
        paywall.requestMeteredAccessToArticle(read);
        paywall.requestMeteredAccessToArticle(article(false));
        NewsArticle metered = article(false);
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(read));
        // A third, unread article is shown as a full meter and not as readable.
        assertEquals(NewsArticleAccessState.METERED_PAYWALL_FULL, paywall.accessStateForArticle(metered));
        // An article marked for free full access is readable without counting against the meter.
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(article(true)));

        digiAccess = IssueAccess.HAS_ACCESS;
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(metered));
        // With the subscription active, a metered request does not record the article, so it would
        // not consume a free read.
        paywall.requestMeteredAccessToArticle(metered);
        assertFalse(meter.hasAccessTo(metered.uuid()));
    }
}
