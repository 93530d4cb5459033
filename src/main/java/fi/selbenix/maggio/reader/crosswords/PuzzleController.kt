/*
 * Connects one crossword grid's view to its view model and its saved fill state. The view reports
 * taps and typed characters. The controller turns each into a new PuzzleViewModel, keeps it in
 * viewModel and pushes it to the view with update. Fill state goes through PuzzleStore, which
 * loads it once at construction and saves it after each character change. The controller's own
 * listener learns when this grid takes focus and when the first character is saved with no stored
 * file yet.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    val scale: Float,
    private val store: PuzzleStore,
) : PuzzleViewListener {

    interface PuzzleControllerListener {
        fun onFocusReceived(puzzleController: PuzzleController)
        fun userDidEnterFirstCharacter(puzzleController: PuzzleController)
    }

    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator

    /**
     * Held weakly so the controller never keeps its listener alive; once the listener is
     * collected, calls to it are skipped.
     */
    private var listener: WeakReference<PuzzleControllerListener>? = null
    var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)
    val view: PuzzleView = PuzzleView(context, viewModel)

    init {
        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
        view.setListener(this)
        // Runs after the view already has this controller as its listener. If the stored file
        // yields no data or no map, the completion never runs and the initial view model stays.
        loadState()
    }

    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = listener?.let {
            WeakReference(it)
        }
    }

    private fun loadState() {
        store.loadState(viewModel) {
            viewModel = it
            view.update(viewModel)
        }
    }

    private fun saveState() {
        // The existence check and its completion run on the store's file-system executor. So the
        // listener call and the preference write below happen off the main thread, and the save is
        // only queued after the check.
        store.exists {
            // No saved state yet means this is the first character the user entered
            if (!it) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            store.saveState(viewModel)
        }
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)
        listener?.get()?.onFocusReceived(this)
    }

    override fun charChanged(boxId: String, char: String) {
        // Empty or whitespace input, such as a deletion, updates the box without moving on; a
        // letter such as "A" also advances to the neighbour in the current orientation.
        val didSetValue = char.isNotEmpty() && !char.isBlank()
        viewModel = viewModel.modelWithCharChange(boxId, char)
        saveState()
        if (didSetValue) {
            goNextFrom(boxId)
        }
        view.update(viewModel)
    }

    override fun goBack() {
        viewModel.activeBoxView?.let {
            goPreviousFrom(it.id)
        }
    }

    override fun switchOrientation() {
        viewModel.activeBoxView?.let {
            // Sends the already active box through the same model path as a user tap, but without
            // the focus callback that boxTapped makes.
            viewModel = viewModel.modelWithBoxTapped(it.id)
            view.update(viewModel)
        }
    }

    private fun goNextFrom(boxId: String) {
        val boxViewModel = viewModel.boxViewModels[boxId] ?: return
        // nextNeighbor gives an index into model.boxes, or null; null leaves the active box
        // unchanged.
        val nextIndex = model.boxes[boxViewModel.idx].nextNeighbor(viewModel.orientation)
        nextIndex?.let {
            viewModel = viewModel.modelWithBoxActivated(model.boxes[nextIndex].id)
            view.update(viewModel)
        }
    }

    private fun goPreviousFrom(boxId: String) {
        val boxViewModel = viewModel.boxViewModels[boxId] ?: return
        // prevNeighbor works the same way backwards; a null result means there is no box to step
        // back to.
        val nextIndex = model.boxes[boxViewModel.idx].prevNeighbor(viewModel.orientation)
        nextIndex?.let {
            viewModel = viewModel.modelWithBoxActivated(model.boxes[nextIndex].id)
            view.update(viewModel)
        }
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    fun layoutView() {
        // The rect is in the parent's coordinates, which is why PuzzleView shifts touches and
        // drawing by its own left and top.
        view.layout(viewModel.rect.left, viewModel.rect.top, viewModel.rect.right, viewModel.rect.bottom)
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

}
