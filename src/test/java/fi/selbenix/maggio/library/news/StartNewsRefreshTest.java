/*
 * Works on a copy of the served data, since the test writes into it. It loads the news list, adds
 * a new article file to the feed's folder, and pulls the list down with real touch events. It then
 * waits until the server has seen a conditional feed request made after the pull and the new title
 * shows. The old title must still be listed and the spinner must have stopped.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;
import contentserver.NewsResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;
import fi.selbenix.testing.MainLooper;

/** From the start: pulling the news list down fetches the feed again with its ETag and shows an article published meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class StartNewsRefreshTest {
    @Test
    public void pullToRefreshShowsTheNewArticle() throws Exception {
        Path data = StartSupport.copyOfData();
        ContentServer server = StartSupport.serve(data);
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Uutiset");
            View root = library.getWindow().getDecorView();
            MainLooper.runUntil(() -> StartNewsListTest.findText(root, "Myrsky kaatoi puita Jyväskylässä") != null, 30_000);
            // Requests seen so far are counted, so that the subList below only looks at those made
            // after the pull.
            int loads = NewsResponder.RECEIVED.size();

            // The newsroom publishes an article at the top of the feed; the list shows it after a pull.
            Files.writeString(data.resolve("newsprovider.example/news/feeds/kotimaa/00-lumimyrakka.json"), "{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a09\", \"title\": \"Lumimyräkkä sotki aamuliikenteen\","
                    + " \"kicker\": \"Liikenne\", \"date\": \"Mon, 14 Dec 2026 08:10:00 GMT\", \"list_layout_style\": \"small\","
                    + " \"content_html_document\": \"<html><body><h1>Lumimyräkkä sotki aamuliikenteen</h1></body></html>\"}", StandardCharsets.UTF_8);
            View cell = StartNewsListTest.findText(root, "Myrsky kaatoi puita Jyväskylässä");
            // Walks up from the title to the SwipeRefreshLayout that holds the list.
            while (!(cell instanceof SwipeRefreshLayout)) {
                cell = (View) cell.getParent();
            }
            pull((SwipeRefreshLayout) cell);
            // The entry with " If-None-Match" is what NewsResponder records for a feed request
            // that carried that header.
            MainLooper.runUntil(() -> NewsResponder.RECEIVED.subList(loads, NewsResponder.RECEIVED.size()).contains("/news/feeds/kotimaa.json If-None-Match")
                    && StartNewsListTest.findText(root, "Lumimyräkkä sotki aamuliikenteen") != null, 30_000);
            // Once the new title shows, the refresh must have ended and the spinner stopped.
            assertFalse(((SwipeRefreshLayout) cell).isRefreshing());
            assertTrue(StartNewsListTest.findText(root, "Myrsky kaatoi puita Jyväskylässä") != null);
        } finally {
            server.stop();
        }
    }

    /** A finger drawn down the list from its top. */
    static void pull(SwipeRefreshLayout layout) {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 620, MotionEvent.ACTION_UP, x, 600, 0));
        // The spinner's animation, which a device runs as it draws frames, ends and starts the refresh.
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only the spinner child has an animation here. The first getTransformation starts its
            // clock and the second, past its duration, finishes it; onAnimationEnd is then called
            // on that child by name, as drawing would call it.
            Animation spinner = layout.getChildAt(i).getAnimation();
            if (spinner != null) {
                spinner.getTransformation(SystemClock.uptimeMillis(), new Transformation());
                spinner.getTransformation(SystemClock.uptimeMillis() + spinner.computeDurationHint() + 1, new Transformation());
                ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
            }
        }
    }
}
