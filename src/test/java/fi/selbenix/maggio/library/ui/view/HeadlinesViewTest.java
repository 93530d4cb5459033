/*
 * Builds a JSON feed of eight small-layout articles and parses it with NewsFeedParser. The
 * articles go to a two-column HeadlinesView, which is measured with a very tall height limit to
 * show that a cap on the count, not the available space, limits the headlines.
 */
package fi.selbenix.maggio.library.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.news.NewsFeedParser;

/** The headlines above the latest issue: at most six, however tall the space. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeadlinesViewTest {

    @Test
    public void aTallSpaceShowsNoMoreThanSixHeadlines() throws Exception {
        StringBuilder feed = new StringBuilder("{\"articles\": [");
        // Eight articles are two more than the cap, so six children can only come from the cap.
        for (int i = 0; i < 8; i++) {
            // Ids differ only in their last digit, 0 to 7, keeping each of the eight articles
            // distinct.
            feed.append(i == 0 ? "" : ",").append("{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a0").append(i)
                    .append("\", \"title\": \"Uutinen ").append(i).append("\", \"list_layout_style\": \"small\"}");
        }
        LocaleContextHolder.INSTANCE.configure(RuntimeEnvironment.getApplication(), Locale.ROOT);
        HeadlinesView view = new HeadlinesView(RuntimeEnvironment.getApplication());
        view.setColumnCount(2);
        view.setArticles(NewsFeedParser.INSTANCE.parseNewsFeed(feed.append("]}").toString()).getArticles());

        // The width is exactly 1000 and the height is at most 100,000 pixels, far more than six
        // rows need.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.AT_MOST));
        assertEquals(6, view.getChildCount());
    }
}
