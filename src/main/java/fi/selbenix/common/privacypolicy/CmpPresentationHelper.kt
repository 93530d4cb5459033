/*
 * An external consent platform passes its view here to show it, and later to remove it.
 */
package fi.selbenix.common.privacypolicy

import android.view.View

/**
 * Shows and removes the view of a consent management platform over the app's content.
 */
interface CmpPresentationHelper {
    fun showView(view: View)

    fun removeView(view: View)
}
