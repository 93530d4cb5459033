/*
 * Builds one PuzzleController for each crossword on a page and puts their views in a
 * PuzzlesViewContainer, which is attached to the host SpreadView as an auxiliary view. All
 * controllers share one single-thread executor for their PuzzleStore file work, and each store
 * lives under storagePath, keyed by crossword id. When one controller reports focus, the others
 * are cleared, so only one keeps focus at a time. updateLayout positions the container and sets
 * the auxiliary view's scale and offset, and invalidate detaches the container and drops the
 * controllers.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
        hostView: SpreadView,
        private val model: CrosswordsPageModel,
        private val screenDensity: Float,
        private val storagePath: String,
        private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Held weakly so the manager does not keep the host alive; once the host is gone, invalidate
     * and updateLayout do nothing.
     */
    private val hostView = WeakReference(hostView)
    private var controllers = ArrayList<PuzzleController>()
    private var viewContainer : PuzzlesViewContainer? = null

    init {
        // Without a context no container or controllers are made; the container's callbacks
        // relayout every puzzle or clear focus from every puzzle.
        hostView.context?.let {context ->
            viewContainer = PuzzlesViewContainer(context, {
                updatePuzzlesLayouts()
            }, {
                clearFocus()
            })

            model.crosswords.forEach {
                controllers.add(
                        PuzzleController(
                                context,
                                it,
                                screenDensity,
                                PuzzleStore(File(storagePath, it.id).absolutePath, fileSystemExecutor, UiThreadExecutor)
                        ).apply {
                            // Registering as listener routes focus changes and the first typed
                            // character back to this manager.
                            setListener(this@PageViewPuzzlesManager)
                            viewContainer?.addView(view)
                        }
                )
            }
            hostView.addAuxiliaryView(AuxiliaryView(viewContainer))
        }
    }

    private fun clearFocus() {
        controllers.forEach { it.clearFocus() }
    }

    private fun updatePuzzlesLayouts() {
        controllers.forEach {
            it.layoutView()
        }
    }

    /**
     * Runs only while the host still exists; otherwise the container and controllers are left as
     * they are.
     */
    fun invalidate() {
        hostView.get()?.let { hostView ->
            hostView.removeAuxiliaryView(viewContainer)
            viewContainer = null

            controllers.clear()
        }
    }


    override fun onFocusReceived(focusedController: PuzzleController) {
        controllers.forEach {
            // Compared by identity, so the focused controller is the only one that keeps its
            // focus.
            if (it !== focusedController) {
                it.clearFocus()
            }
        }
    }

    fun puzzlesDidAppear() {
        controllers.forEach {
            it.didAppear()
        }
    }

    fun updateLayout(
            pageSize: Size, top: Int, left: Int,
            width: Int, height: Int
    ) {
        hostView.get()?.let { hostView ->
            val originalWidth = pageSize.width * screenDensity
            val originalHeight = pageSize.height * screenDensity
            // Scale of the given size against the page size in pixels: a 100 by 200 page at
            // density 2 is 200 by 400 px, so a width of 300 gives a scale of 1.5.
            val originalScaleX = width / originalWidth
            val originalScaleY = height / originalHeight
            // Dividing by the scale undoes it, so the box spans the unscaled page size (300 / 1.5
            // = 200 px wide). The scale is then applied through the auxiliary view instead.
            val right: Int = (width * (1 / originalScaleX)).toInt() + left
            val bottom: Int = (height * (1 / originalScaleY)).toInt() + top

            viewContainer?.layout(left, top, right, bottom)

            val auxiliaryView = hostView.getAuxiliaryView(viewContainer)
            // If the container is not found as an auxiliary view, the scale and position are left
            // unset.
            if (auxiliaryView == null) {
                Log.warn("Auxiliary view is null.")
                return
            }
            // Only the horizontal scale is passed on.
            auxiliaryView.originalScale = originalScaleX
            auxiliaryView.setOriginalPosition(left, top)
        }
    }

    override fun userDidEnterFirstCharacter(puzzleController: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }
}
