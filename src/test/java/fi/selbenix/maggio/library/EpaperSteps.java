/*
 * Shared helpers for tests that drive the library and reader screens under Robolectric. Every wait
 * goes through MainLooper.runUntil while advancing the main looper's clock: await moves it in 100
 * ms steps, and frames draws a frame every 16 ms. This lets delayed and animated work run as time
 * passes. View lookups walk the window's view tree depth first, and touch gestures are built from
 * MotionEvents sent to the decor view, with the clock advanced between them. The guid constants
 * name issues in the content server's data.
 */
package fi.selbenix.maggio.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.testing.MainLooper;

/** Steps of the e-paper jobs through the start, on the stand-in's issues. */
final class EpaperSteps {
    /** Keskisuomalainen 14.12.2026: free, 4 pages. */
    static final String FREE = "3f2a9c1e-5b7d-4e21-8a6f-1c0d2e3f4a51";
    /** Keskisuomalainen 13.12.2026: needs an entitlement. */
    static final String LOCKED = "8c4d2b6a-0e9f-4a13-b7c5-2d3e4f5a6b72";

    /** Keskisuomalainen 11.12.2026: free, but its archive breaks off after 4 kB (its archive-cut file); third of all issues. */
    static final String CUT = "e4b8c2d6-1a3f-4c5e-9b7d-0f2a4c6e8b15";

    private EpaperSteps() {
    }

    /** Runs the main looper, its clock going on as on a device, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Each round idles the looper by 100 ms before testing, so the clock moves even when
        // nothing is queued. runUntil is given a limit of 60 000 ms.
        MainLooper.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 60_000);
    }

    /** Starts the program and opens the e-paper tab group, once its latest issues show. */
    static LibraryActivity openEpaper() throws Exception {
        LibraryActivity library = StartChainTest.startLibrary();
        BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
        // Item 1 of the bottom bar's menu is clicked through its item view, as a tap would do. The
        // group counts as ready when the latest-issues view has two children.
        bar.findViewById(bar.getMenu().getItem(1).getItemId()).performClick();
        await(() -> latestIssues(library).getChildCount() == 2);
        return library;
    }

    static ViewGroup latestIssues(LibraryActivity library) {
        return library.findViewById(R.id.main_issues_view);
    }

    /** Swipes the e-paper group to its tab at index. */
    static void showTab(LibraryActivity library, int index) {
        // Uses the first shown ViewPager found depth first; if none is shown, get(0) throws.
        // await(() -> true) then lets the looper advance one step so the page change is processed.
        ViewPager pager = (ViewPager) find(library.getWindow().getDecorView(), v -> v instanceof ViewPager && v.isShown()).get(0);
        pager.setCurrentItem(index);
        await(() -> true);
    }

    /** The view of the issue at a position of the all-issues tab (newest first), scrolled to. */
    static View archiveIssue(LibraryActivity library, int position) {
        showTab(library, 1);
        // Tab 1 holds the all-issues grid. A view holder exists only after layout, so the wait
        // retries until findViewHolderForAdapterPosition returns one and keeps its item view.
        RecyclerView grid = (RecyclerView) find(library.getWindow().getDecorView(), v -> v.getId() == R.id.m_recycler_grid && v.isShown()).get(0);
        grid.scrollToPosition(position);
        View[] item = new View[1];
        await(() -> (item[0] = grid.findViewHolderForAdapterPosition(position) == null ? null
                : grid.findViewHolderForAdapterPosition(position).itemView) != null);
        return item[0];
    }

    /** The views under root that the test picks. */
    static List<View> find(View root, Predicate<View> test) {
        // Pre-order walk: a match is listed before its matching descendants, and children are
        // visited in index order, so get(0) is the topmost match.
        List<View> found = new ArrayList<>();
        if (test.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return found;
    }

    /** The texts shown under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Only TextViews that are shown count, in tree order; hidden ones are skipped.
        for (View view : find(root, v -> v instanceof TextView && v.isShown())) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Taps the free issue among the latest issues and waits until the library starts the reader. */
    static Intent downloadFreeIssue(LibraryActivity library) {
        // Child 0 of the latest issues is the one tapped. The wait ends when the library has
        // started another activity. getNextStartedActivity removes that Intent from the recorded
        // starts, so the returned Intent is the only copy left for openReader.
        latestIssues(library).getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper frame by frame, drawing the window as the display would, until the condition holds. */
    static void frames(Activity activity, BooleanSupplier condition) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view at call time, so the window must already be laid
        // out, because Bitmap.createBitmap rejects a zero width or height. Each 16 ms round draws
        // the whole view tree into it, running the draw code as a display frame would.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        MainLooper.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(screen));
            return condition.getAsBoolean();
        }, 60_000);
    }

    /** A finger's touch from one point to another on the window, in steps of 10 ms. */
    static void touch(Activity activity, float fromX, float fromY, float toX, float toY, int steps) {
        View root = activity.getWindow().getDecorView();
        // All events share the down time, as one gesture must, and the moves are spaced 10 ms
        // apart on the looper clock. Worked example: from x 0 to 100 in 5 steps gives moves at 20,
        // 40, 60, 80 and 100, the last on the end point, followed by the up there.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Two quick taps at a point of the window. */
    static void doubleTap(Activity activity, float x, float y) {
        // Each tap is a 5-step touch in place, held about 50 ms, with 60 ms of idle time between
        // the two taps.
        touch(activity, x, y, x, y, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(activity, x, y, x, y, 5);
    }

    static IssueReadingActivity openReader(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // following await gives posted work one 100 ms looper step.
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, intent).setup().get();
        await(() -> true);
        return reader;
    }

    /** The issue's folder on the device. */
    static File issueFolder(String guid) {
        // Issue folders sit at issues/<guid> under the app's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + guid);
    }
}
