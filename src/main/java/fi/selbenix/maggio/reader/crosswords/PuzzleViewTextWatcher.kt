/*
 * Keeps an edit field to one character and reports each change to the callback while the field has
 * focus. When the text reaches two or more characters, only the last one is kept, so "AB" becomes
 * "B". The field is held through a weak reference.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.lang.ref.WeakReference

class PuzzleViewTextWatcher(edit: AppCompatEditText, private val textChangedCallback: (String) -> Unit) :
    TextWatcher {
    private val editText: WeakReference<AppCompatEditText>

    init {
        editText = WeakReference(edit)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (editText.get()?.hasFocus() == false) {
            return
        }

        if (s != null){
            if(s.length >= 2){
                // The listener is detached during setText so that the replacement does not trigger
                // onTextChanged again. It is attached again afterwards.
                editText.get()?.removeTextChangedListener(this)
                editText.get()?.setText(
                    s.toString().substring(s.length - 1, s.length)
                )
                editText.get()?.setSelection(1) //set selection to the last character
                editText.get()?.addTextChangedListener(this)
            }

            textChangedCallback(editText.get()?.text.toString())
        }
    }
}
