/*
 * Opens the free issue in the reader, goes to its fourth page, and types into the crossword shown
 * there by touching the puzzle view and editing the box the touch opens. It waits for the
 * crossword's file in the issue folder, leaves the page, returns, and checks that a new puzzle
 * view shows the same letters. The helpers puzzle, tapBox and type work on whatever PuzzleView is
 * shown at the time, so each lookup is repeated after the page changes.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static fi.selbenix.maggio.library.StartIssueLinksTest.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.crosswords.PuzzleView;

/**
 * With editions_enable_crosswords, the free issue's page 4 shows its crossword (a word of three
 * boxes) over the page; letters typed fill the boxes and are still there when the page is left and
 * opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCrosswordTest {

    private static PuzzleView puzzle(IssueReadingActivity reader) {
        // Only a shown PuzzleView counts, so a view for a page off screen is skipped; null means
        // none is showing.
        return (PuzzleView) find(reader.getWindow().getDecorView(), v -> v instanceof PuzzleView && v.isShown())
                .stream().findFirst().orElse(null);
    }

    /** Taps the box at column of the puzzle (boxes of 40 x 40 from (40, 100) in page points). */
    private static EditText tapBox(PuzzleView puzzle, int column) {
        // Page points become pixels by density, then are made relative to the puzzle's left and
        // top. For column 1 at density 2: x = (60 + 40) * 2 - left = 200 - left, the middle of the
        // second box from 80 to 120; y = 120 * 2 - top, the middle of the row from 100 to 140.
        float density = puzzle.getResources().getDisplayMetrics().density;
        float x = (60 + 40 * column) * density - puzzle.getLeft();
        float y = 120 * density - puzzle.getTop();
        long now = SystemClock.uptimeMillis();
        puzzle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a tap.
        puzzle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> true);
        // The first EditText inside the puzzle is taken as the box the tap opened.
        return (EditText) find(puzzle, v -> v instanceof EditText).get(0);
    }

    private static void type(EditText box, String text) {
        box.getText().append(text);
        await(() -> true);
    }

    @Test
    public void lettersTypedFillTheGridAndStay() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            IssueReadingActivity reader = openReader(downloadFreeIssue(openEpaper()));
            showPage(reader, 3);
            await(() -> puzzle(reader) != null);
            PuzzleView first = puzzle(reader);

            // A letter goes in upper case and moves on to the next box; other characters don't go in.
            EditText box = tapBox(first, 0);
            // After k the same edit field serves the next box, so - and 7 go there: - leaves it
            // empty while 7 is taken, as the reopened grid shows with K, 7 and an empty third box.
            type(box, "k");
            type(box, "-");
            assertEquals("", box.getText().toString());
            type(box, "7");
            File saved = new File(issueFolder(FREE), "crosswords/ristikko-1");
            // Waits for the crossword's file in the issue folder, so the letters are on disk
            // before the page is left.
            await(saved::isFile);

            // Away to the first page and back: a new puzzle view shows the letters typed.
            showPage(reader, 0);
            await(() -> puzzle(reader) == null);
            showPage(reader, 3);
            await(() -> puzzle(reader) != null);
            PuzzleView again = puzzle(reader);
            // A different instance shows that the letters come back from what was stored, not from
            // the view left in memory.
            assertTrue(again != first);
            EditText b0 = tapBox(again, 0);
            // Box 0 is awaited because the new view may fill its boxes after it appears; the next
            // two are then checked at once.
            await(() -> b0.getText().toString().equals("K"));
            assertEquals("7", tapBox(again, 1).getText().toString());
            assertEquals("", tapBox(again, 2).getText().toString());
        } finally {
            server.stop();
        }
    }
}
