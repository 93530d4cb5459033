/*
 * The constructor's text and onSelect become title and action; with @JvmField, Java reads all
 * three as plain fields.
 */
package fi.selbenix.maggio.library.ui.view

import android.view.View

/**
 * One action button under a latest issue. Button type 1 is drawn in the special button style,
 * any other type in the normal one.
 */
class LatestIssueButtonViewModel(text: String, onSelect: View.OnClickListener, @JvmField val buttonType: Int) {
    @JvmField val title: String = text
    @JvmField val action: View.OnClickListener = onSelect
}
