/*
 * Drives a one-row, two-box crossword through its real text field inside a Robolectric activity,
 * then reads each box's letter back from the controller's view model. Each test first calls
 * focusFirstBox to build the puzzle and focus b0. It then appends text to the field as a keyboard
 * would and checks which box took which character.
 */
package fi.selbenix.maggio.reader.crosswords;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What goes into a box when keys are typed into a puzzle's text field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PuzzleInputTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Set by focusFirstBox, so every test must call that first.
     */
    private PuzzleController mController;
    private EditText mField;

    /** A puzzle of the boxes b0 b1 across, in an activity, its field focused on b0. */
    private void focusFirstBox() {
        HashMap<String, Integer> right = new HashMap<>();
        right.put("r", 1);
        HashMap<String, Integer> left = new HashMap<>();
        left.put("l", 0);
        // The boxes are 10 points square and sit side by side in a 20x10 crossword. The tests rely
        // on a key typed into b0 moving the focus on to b1.
        ArrayList<CrosswordsBoxModel> boxes = new ArrayList<>(Arrays.asList(
                new CrosswordsBoxModel("b0", new ArrayList<>(Arrays.asList(0f, 0f, 10f, 10f)), true, right, new ArrayList<>(Arrays.asList("h_ws"))),
                new CrosswordsBoxModel("b1", new ArrayList<>(Arrays.asList(10f, 0f, 20f, 10f)), true, left, new ArrayList<>(Arrays.asList("h_we")))));
        CrosswordsModel model = new CrosswordsModel("c1", new ArrayList<>(Arrays.asList(0f, 0f, 20f, 10f)), "page", boxes);
        // Both store executors run each task at once on the test thread, so the asserts need no
        // waiting.
        Executor direct = Runnable::run;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mController = new PuzzleController(activity, model, 1f, new PuzzleStore(new File(mFolder.getRoot(), "c1").getPath(), direct, direct));
        // The controller's view is attached to the activity before a box is tapped and its field
        // is read.
        activity.setContentView(mController.getView());
        mController.boxTapped("b0");
        // Assumes the field is the first child of the controller's view.
        mField = (EditText) mController.getView().getChildAt(0);
    }

    /**
     * Reads the letter through the view model, looked up by box id.
     */
    private String box(String id) {
        return mController.getViewModel().getBoxViewModels().get(id).getChar();
    }

    @Test
    public void onlyLettersAndDigitsGoInAsCapitals() {
        focusFirstBox();
        mField.getText().append("-");
        mField.getText().append(" ");
        // The dash and the space leave both the box and the field empty.
        assertEquals("", box("b0"));
        assertEquals("", mField.getText().toString());
        // A lowercase ä goes in as Ä and the focus moves on to b1, so the 7 lands there.
        mField.getText().append("ä");
        assertEquals("Ä", box("b0"));
        mField.getText().append("7");
        assertEquals("7", box("b1"));
    }

    @Test
    public void aKeyTypedIntoAFilledBoxReplacesItsLetter() {
        focusFirstBox();
        mField.getText().append("a");
        // Tapping the filled box again shows its letter in the field.
        mController.boxTapped("b0");
        assertEquals("A", mField.getText().toString());
        // The b replaces the A in b0 and the ! is dropped, so b1 stays empty.
        mField.getText().append("b!");
        assertEquals("B", box("b0"));
        assertEquals("", box("b1"));
    }
}
