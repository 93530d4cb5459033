/*
 * Builds a small crossword as gzipped content JSON, loads it with ContentDataLoader, and drives
 * PuzzleController as a page would, by tapping boxes, typing characters and going back. The first
 * test follows the active box and the word highlighting as the orientation turns. The second test
 * checks that typed characters are saved by a PuzzleStore in the temporary folder and come back in
 * a second controller built on the same model, and that the first-character listener fires once.
 * The plain Application in Config keeps the app's own application class out of these tests.
 */
package fi.selbenix.maggio.reader.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import fi.selbenix.maggio.reader.loading.ContentDataLoader;
import fi.selbenix.maggio.reader.model.ContentData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

/**
 * A crossword of one across word b0 b1 b2 and one down word b0 b3, read from a page's content
 * data and filled in through its controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PuzzleControllerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Runs store work synchronously on the calling thread, so each save finishes before the next
     * assertion.
     */
    private final Executor mDirect = Runnable::run;
    /**
     * Counts userDidEnterFirstCharacter calls across every controller in a test.
     */
    private int mFirstCharacters;

    private CrosswordsModel loadCrossword() throws Exception {
        // n names each box's neighbours by index in the boxes array: b0 has right 1 (b1) and down
        // 3 (b3), b1 has left 0 and right 2, and b3 has up 0.
        String json = "{\"feat\":{\"crosswords\":[{\"id\":\"c1\",\"bounds\":[0,0,30,20],\"coordinate_space\":\"page\",\"boxes\":["
                + "{\"id\":\"b0\",\"b\":[0,0,10,10],\"a\":true,\"n\":{\"r\":1,\"d\":3},\"f\":[\"h_ws\",\"v_ws\"]},"
                + "{\"id\":\"b1\",\"b\":[10,0,20,10],\"a\":true,\"n\":{\"l\":0,\"r\":2}},"
                + "{\"id\":\"b2\",\"b\":[20,0,30,10],\"a\":true,\"n\":{\"l\":1},\"f\":[\"h_we\"]},"
                + "{\"id\":\"b3\",\"b\":[0,10,10,20],\"a\":true,\"n\":{\"u\":0},\"f\":[\"v_we\"]}]}]}}";
        // The loader reads gzipped JSON, so the data is compressed into a .gz file first.
        File file = mFolder.newFile("content.json.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ContentData contentData = new ContentDataLoader().loadContentData(file);
        // The JSON has no links section, so links load as null.
        assertNull(contentData.getLinks());
        return contentData.getCrosswords().getCrosswords().get(0);
    }

    private PuzzleController controller(CrosswordsModel model) {
        // The store path is the model id under the temp root, so a second controller for the same
        // model reads the same saved state; the scale is 1f.
        PuzzleController controller = new PuzzleController(RuntimeEnvironment.getApplication(), model, 1f,
                new PuzzleStore(new File(mFolder.getRoot(), model.getId()).getAbsolutePath(), mDirect, mDirect));
        controller.setListener(new PuzzleController.PuzzleControllerListener() {
            public void onFocusReceived(PuzzleController puzzleController) { }
            public void userDidEnterFirstCharacter(PuzzleController puzzleController) {
                mFirstCharacters++;
            }
        });
        return controller;
    }

    @Test
    public void typingMovesAlongTheWordAndTappingTheActiveBoxTurnsIt() throws Exception {
        PuzzleController controller = controller(loadCrossword());
        // The first tap on b0 chooses across, so b2 in that word is highlighted and b3 is not.
        controller.boxTapped("b0");
        PuzzleViewModel viewModel = controller.getViewModel();
        assertEquals("b0", viewModel.getActiveBoxView().getId());
        assertNotEquals(0, viewModel.getBoxViewModels().get("b2").getBackgroundColor());
        assertEquals(0, viewModel.getBoxViewModels().get("b3").getBackgroundColor());

        // Typing a character moves to the next box of the active word, b1.
        controller.charChanged("b0", "A");
        assertEquals("b1", controller.getViewModel().getActiveBoxView().getId());
        // goBack returns to the previous box of the word.
        controller.goBack();
        assertEquals("b0", controller.getViewModel().getActiveBoxView().getId());

        // Tapping the active box again turns the orientation to vertical, which moves the
        // highlight to the down word b0 b3.
        controller.boxTapped("b0");
        assertEquals(CrosswordsOrientation.VERTICAL, controller.getViewModel().getOrientation());
        assertNotEquals(0, controller.getViewModel().getBoxViewModels().get("b3").getBackgroundColor());
        assertEquals(0, controller.getViewModel().getBoxViewModels().get("b1").getBackgroundColor());
        // In vertical mode the next box after b0 is b3.
        controller.charChanged("b0", "B");
        assertEquals("b3", controller.getViewModel().getActiveBoxView().getId());
    }

    @Test
    public void filledBoxesAreStoredAndComeBack() throws Exception {
        CrosswordsModel model = loadCrossword();
        PuzzleController controller = controller(model);
        // Two characters go into different boxes, yet the listener fires only once, for the first
        // character entered.
        controller.charChanged("b1", "Q");
        controller.charChanged("b2", "X");
        assertEquals(1, mFirstCharacters);

        // A second controller on the same model reads what the first one stored; an untouched box
        // gives an empty string, not null.
        PuzzleViewModel restored = controller(model).getViewModel();
        assertEquals("Q", restored.getBoxViewModels().get("b1").getChar());
        assertEquals("X", restored.getBoxViewModels().get("b2").getChar());
        assertEquals("", restored.getBoxViewModels().get("b0").getChar());
    }
}
