package fi.selbenix.maggio.library.news

import android.content.Context
import androidx.cardview.widget.CardView

/**
 * A plain CardView subclass with no added behaviour.
 */
internal class PlainCardView(context: Context) : CardView(context)
