package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment

/**
 * This interface is used for the sole purpose of defining an app tab.
 */
interface ITab {

    /**
     * The unique identifier of the tab. Can be used across the app to identify this item.
     */
    val id: Int

    /**
     * Identifier information needed for tab-identification purposes that can be  used as universal
     * keys for the tab.
     */
    val identifierInfo: IdentifierInfo

    /**
     * Holder of locally relevant information of the displayed data.
     */
    val localInfo: LocalInfo

    /**
     * The fragment that's bound to this tab
     */
    fun fragment(): Fragment

    // region datamodels

    data class IdentifierInfo(
        /**
         * The identifier of the tab's title
         */
        val titleId: Int,

        /**
         * The identifier of the tab's icon
         */
        val iconId: Int
    )

    /**
     * Holds the resolved title and icon for display, while IdentifierInfo keeps the resource
     * identifiers they come from.
     */
    data class LocalInfo(
        /**
         * The localized title of the tab
         */
        val title: String,

        /**
         * The icon of the tab
         */
        val icon: Drawable
    )

    // endregion datamodels
}
