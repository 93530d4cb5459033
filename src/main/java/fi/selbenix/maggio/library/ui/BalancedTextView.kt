/*
 * A TextView that turns hyphenation off and uses balanced line breaking on API 23 and newer, so
 * lines in a paragraph end up closer in length. Older versions keep the platform defaults.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Apply our own layout fixes beyond [android.widget.TextView]'s API.
 */
public class BalancedTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            breakStrategy = Layout.BREAK_STRATEGY_BALANCED
        }
    }
}
