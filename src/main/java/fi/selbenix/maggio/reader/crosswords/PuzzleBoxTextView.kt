/*
 * An edit text for one puzzle box that reports backspace and tab presses to its listener. It does
 * this by wrapping the input connection that the keyboard sends key events through. Each event is
 * still passed to the wrapped connection after the listener has run.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
class PuzzleBoxTextView(context: Context, private val listener: PuzzleBoxTextViewListener) : AppCompatEditText(context) {

    interface PuzzleBoxTextViewListener {
        fun goBack()
        fun switchOrientation()
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        return InputConnection(connection, true)
    }

    /**
     * InputConnection that forwards backspace and tab key presses to the listener.
     */
    inner class InputConnection(connection: android.view.inputmethod.InputConnection?, isMutable: Boolean) : InputConnectionWrapper(connection, isMutable) {
        override fun sendKeyEvent(e: KeyEvent): Boolean {
            // Only key-down events call the listener, so one press calls it once and not again on
            // key up.
            if (e.action == KeyEvent.ACTION_DOWN) {
                when (e.keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        listener.goBack()
                    }
                    KeyEvent.KEYCODE_TAB -> {
                        listener.switchOrientation()
                    }
                }
            }
            // Passing the event on keeps the default handling, so backspace and tab still reach
            // the editor.
            return super.sendKeyEvent(e)
        }
    }
}
