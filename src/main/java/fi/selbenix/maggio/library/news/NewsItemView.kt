/*
 * A FrameLayout row container with one added step that returns a recycled instance to its default
 * visual state.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * The container of one laid-out news item in a list row; the layout view provider fills it with
 * pooled views.
 */
class NewsItemView(context: Context) : FrameLayout(context) {
    /**
     * Undoes what a previous use may have changed on the container, so a reused view starts plain.
     * Its children are left for the provider, which returns them to the pool.
     */
    fun prepareForReuse() {
        isPressed = false
        alpha = 1f
        translationX = 0f
        translationY = 0f
        // scrollTo resets the content offset, which the translation reset above does not touch.
        scrollTo(0, 0)
    }
}
