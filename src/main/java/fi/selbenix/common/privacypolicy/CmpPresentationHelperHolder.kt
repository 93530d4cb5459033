/*
 * Forwards view show and remove calls to a settable delegate helper; calls made while it is null
 * do nothing.
 */
package fi.selbenix.common.privacypolicy

import android.view.View

internal object CmpPresentationHelperHolder : CmpPresentationHelper {
    var presentationHelper: CmpPresentationHelper? = null

    override fun showView(view: View) {
        presentationHelper?.showView(view)
    }

    override fun removeView(view: View) {
        presentationHelper?.removeView(view)
    }
}
