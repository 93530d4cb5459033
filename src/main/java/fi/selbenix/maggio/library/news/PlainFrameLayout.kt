package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * A plain FrameLayout subclass with no added behaviour, so pooled containers can be told apart.
 */
internal class PlainFrameLayout(context: Context) : FrameLayout(context)
