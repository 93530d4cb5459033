/*
 * Draws a crossword grid from the box rectangles in PuzzleViewModel and routes input back to a
 * PuzzleViewListener. A tap is matched against the box rectangles and reported by box id. Typing
 * goes into one PuzzleBoxTextView with no background, whose text watcher reports each change for
 * the active box. Its back and orientation actions are forwarded to the listener as they are.
 * update swaps the model, syncs the edit text to the active box and redraws. flash briefly paints
 * every box in one highlight color.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(
    context: Context,
    private var viewModel: PuzzleViewModel
) : ViewGroup(context) {

    /**
     * The Paint and the Rect are reused for every box in onDraw instead of being allocated on each
     * draw.
     */
    private val paint = Paint()
    private val textBoxBounds = Rect()
    private val editText: PuzzleBoxTextView
    private val textWatcher: PuzzleViewTextWatcher
    private val typeFace: Typeface

    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null

    /**
     * True from the call to flash until its animation ends; onDraw meanwhile paints all boxes in
     * the flash color.
     */
    private var isFlashing = false

    init {
        typeFace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 500, false)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        setBackgroundColor(viewModel.backgroundColor)
        editText = PuzzleBoxTextView(context, object: PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun goBack() {
                puzzleViewListener?.get()?.goBack()
            }

            override fun switchOrientation() {
                puzzleViewListener?.get()?.switchOrientation()
            }
        }).apply {
            background = null
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
            // Input is forced to upper case and capped at two characters, and
            // AlphaNumericInputFilter applies its own filtering on top.
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(2),
                AlphaNumericInputFilter()
            )
            setTextColor(Color.BLACK)
            isFocusable = true
            setPadding(0, 0, 0, 0)
        }
        textWatcher = PuzzleViewTextWatcher(editText, { text ->
            viewModel.activeBoxView?.let {
                // A box without an id cannot be reported, so edits to it are dropped.
                if (it.id != null) {
                    puzzleViewListener?.get()?.charChanged(it.id, text)
                }
            }
        })
        editText.addTextChangedListener(textWatcher)
        addView(editText)
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    for (boxViewModel in viewModel.boxViewModels.values) {
                        // Box rects are in the parent's coordinates, so the touch is shifted by
                        // this view's left and top. For example, with left at 100 a tap at x 20 is
                        // tested at 120. The first matching box wins.
                        if (boxViewModel.rect.contains(
                                (event.x + left).toInt(),
                                (event.y + top).toInt()
                            )
                        ) {
                            puzzleViewListener?.get()?.boxTapped(boxViewModel.id)
                            showKeyboard()
                            break
                        }
                    }
                }
                // Every event is consumed, including ACTION_DOWN, so that the later ACTION_UP is
                // delivered to this listener.
                return true
            }
        })
    }

    private fun showKeyboard() {
        editText.requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    fun flash() {
        isFlashing = true
        // Handler() binds to the calling thread's looper, so flash has to be called on a thread
        // that has one.
        Handler().postDelayed({
            // Fades from 0 to 1 over 300 ms, then plays once in reverse. After the 300 ms delay
            // the whole effect lasts about 600 ms.
            val animation = AlphaAnimation(0F, 1F).apply {
                duration = 300
                repeatMode = Animation.REVERSE
                repeatCount = 1
                setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                    override fun onAnimationEnd(animation: Animation?) {
                        // Restores full opacity and the normal box colors once the reversed fade
                        // has finished.
                        isFlashing = false
                        alpha = 1F
                        invalidate()
                    }
                    override fun onAnimationStart(animation: Animation?) {
                    }
                })
            }
            startAnimation(animation)
        }, 300L)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are not positioned by this view
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            for (boxViewModel in viewModel.boxViewModels.values) {
                if (isFlashing) {
                    paint.color = 0x80ffff00.toInt()
                } else {
                    paint.color = boxViewModel.backgroundColor
                }
                var rect = boxViewModel.rect
                // Subtracts left and top to bring box coordinates into this view's own space, the
                // inverse of the touch mapping.
                canvas.drawRect((rect.left - left).toFloat(), (rect.top - top).toFloat(), (rect.right - left).toFloat(), (rect.bottom - top).toFloat(), paint)
                val boxWidth = (rect.right - rect.left)
                val boxHeight = (rect.bottom - rect.top)
                paint.color = Color.BLACK
                // Glyph height is 70% of the box height.
                paint.textSize = boxHeight * 0.7f
                paint.typeface = typeFace
                val char = boxViewModel.char
                paint.getTextBounds(char, 0, char.length, textBoxBounds)
                // Centers the measured glyph bounds. For a 40-pixel box and a 20-pixel-tall glyph,
                // yOffset is 10 and the baseline lands at top plus 30.
                val xOffset = (boxWidth - textBoxBounds.width()) / 2.0
                val yOffset = (boxHeight - textBoxBounds.height()) / 2.0
                canvas.drawText(char, (rect.left - left + xOffset).toFloat(), (rect.top - top + boxHeight - yOffset).toFloat(), paint)
            }
        }
    }

    fun setListener(listener: PuzzleViewListener) {
        this.puzzleViewListener = WeakReference(listener)
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        viewModel.activeBoxView?.let { boxView ->
            editText.removeTextChangedListener(textWatcher)
            editText.setText(boxView.char)
            editText.addTextChangedListener(textWatcher)
            // Every update that has an active box requests focus and the soft keyboard again.
            showKeyboard()
            // Puts the caret at the end so the next keystroke follows the existing character.
            editText.setSelection(editText.text.toString().length)
        }
        invalidate()
    }

}
