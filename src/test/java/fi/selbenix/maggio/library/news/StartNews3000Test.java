/*
 * Starts the app with n3k data served, switches to the news tab and waits for a known headline. It
 * then checks that the kotimaa feed was requested and that a News3000Fragment sits somewhere in
 * the fragment tree. Next it waits for at least one shown list photo of the expected size, taps
 * the headline, and expects a NewsArticleActivity to start. `photos` counts matching images across
 * the view tree, and `hasNews3000` searches child fragment managers recursively.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.NewsResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;
import fi.selbenix.testing.MainLooper;

/**
 * From the start, with the asset pack's n3k layouts in the app config: the news tab is a
 * News3000Fragment, which lays the feed's articles out by the n3k engine; a tapped article opens
 * in the article reader.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNews3000Test {

    @Test
    public void newsTabIsLaidOutByTheN3kEngine() throws Exception {
        ContentServer server = StartSupport.serve(StartNewsSearchTest.n3kData());
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Uutiset");
            View window = library.getWindow().getDecorView();
            TextView[] title = new TextView[1];
            // `title` is a one-element array, so the polling lambda can keep the found view for
            // the tap later on.
            MainLooper.runUntil(() -> (title[0] = StartNewsListTest.findText(window, "Myrsky kaatoi puita Jyväskylässä")) != null, 30_000);
            assertTrue(NewsResponder.RECEIVED.contains("/news/feeds/kotimaa.json"));
            assertTrue(library.getSupportFragmentManager().getFragments().toString(), hasNews3000(library.getSupportFragmentManager()));
            // The layout's image element shows the article's list photo, loaded through Picasso from the stand-in (160x90).
            // Picasso's dispatcher delivers its batch after a delay on the looper clock, so the wait lets the clock go.
            MainLooper.runUntil(() -> {
                // Each poll moves the looper clock 250 ms, so a delayed delivery runs within a few
                // polls; the 30000 ms limit bounds the whole wait.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
                return photos(window) > 0;
            }, 30_000);

            StartNewsSearchTest.tap(title[0]);
            Intent reader = StartNewsArticleTest.await(() -> shadowOf(library).getNextStartedActivity(), 20_000);
            assertEquals(NewsArticleActivity.class.getName(), reader.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** The shown ImageViews whose drawable is a bitmap of the stand-in's list photo size. */
    private static int photos(View view) {
        // A view counts 1 only when it is a shown ImageView holding a 160 by 90 bitmap; other
        // drawables and sizes count 0. Every child's count is added to it.
        int found = 0;
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            android.graphics.Bitmap photo = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            found = photo.getWidth() == 160 && photo.getHeight() == 90 ? 1 : 0;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += photos(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static boolean hasNews3000(androidx.fragment.app.FragmentManager fragments) {
        for (androidx.fragment.app.Fragment fragment : fragments.getFragments()) {
            // Fragments can be nested, so each fragment's child manager is also searched
            // depth-first, stopping at the first match.
            if (fragment instanceof News3000Fragment || hasNews3000(fragment.getChildFragmentManager())) {
                return true;
            }
        }
        return false;
    }
}
