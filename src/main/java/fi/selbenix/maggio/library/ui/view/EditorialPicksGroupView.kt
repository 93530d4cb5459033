/*
 * Shows a titled group of editorial picks as a grid of inflated cards. Each card shows a headline
 * and an image and reports taps through clickItemListener. The column count follows the available
 * width and is recomputed both when content is set and on every measure pass. onFinishInflate must
 * locate the title and grid views first; until it has, setting a group changes nothing visible.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.ui.ImageLoading

class EditorialPicksGroupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var titleView: TextView? = null
    private var gridLayout: GridLayout? = null

    var clickItemListener: ((EditorialPick) -> Unit)? = null

    private fun calculateColumnsAndRows(gridWidth: Int, itemCount: Int) {
        gridLayout?.also { gridLayout ->
            val maxColumnCount = Math.ceil(Helpers.convertPixelsToDp(context, gridWidth.toFloat()) / 320.0)
                .toInt()
                .coerceAtLeast(2)
            // Rows round up, so 7 items in 3 columns need 3 rows.
            val rowCount = Math.ceil(itemCount.toDouble() / maxColumnCount).toInt()
            gridLayout.columnCount = maxColumnCount
            gridLayout.rowCount = rowCount
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.m_group_separator_text)
        gridLayout = findViewById(R.id.m_editorial_picks_group_grid)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // measuredWidth is 0 before the first measure, which yields the two-column minimum in
        // setEditorialPickGroup. This pass corrects the columns once the real width is known.
        calculateColumnsAndRows(MeasureSpec.getSize(widthMeasureSpec), gridLayout?.childCount ?: 0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setEditorialPickGroup(editorialPicksGroup: EditorialPicksGroup) {
        titleView?.text = editorialPicksGroup.title

        // Old cards are removed so that calling this again replaces the grid instead of appending
        // to it.
        gridLayout?.removeAllViews()

        calculateColumnsAndRows(measuredWidth, editorialPicksGroup.items.size)

        val inflater = LayoutInflater.from(context)

        editorialPicksGroup.items.forEachIndexed { index, item ->
            val itemView = inflater.inflate(R.layout.m_editorial_pick, gridLayout, false)
            itemView.findViewById<TextView>(R.id.m_name).also { textView ->
                textView.text = item.headline
            }
            val imageView = itemView.findViewById<ImageView>(R.id.m_image)
            ImageLoading.loadImageWithPlaceholders(item.imageUrl, imageView)
            itemView.setOnClickListener {
                clickItemListener?.invoke(item)
            }
            gridLayout?.addView(itemView, index)
        }
    }
}
