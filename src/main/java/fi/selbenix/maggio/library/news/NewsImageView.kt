/*
 * A card with an image filling it, plus a replaceable token for cancelling work tied to it.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.ImageView
import androidx.cardview.widget.CardView

class NewsImageView(context: Context) : CardView(context) {

    val imageView = ImageView(context)
    var cancelToken = CancelToken()
        private set

    init {
        addView(imageView)

        with(imageView.layoutParams) {
            width = LayoutParams.MATCH_PARENT
            height = LayoutParams.MATCH_PARENT
        }
    }

    /**
     * A fresh token is installed, so work started after this call is not cancelled by it.
     */
    fun cancel() {
        cancelToken.cancel()
        cancelToken = CancelToken()
    }
}
