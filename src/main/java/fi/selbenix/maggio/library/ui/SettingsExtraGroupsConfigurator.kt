/*
 * Builds extra settings cards from SettingsViewGroup data and inserts them into a container.
 * configureExtraGroups drives it: for each group it inflates a card with margins, inserts it,
 * fills the optional title, then adds one full-width button per SettingsViewButton. Each button
 * opens its URL and records an analytics event. The created cards are returned in group order.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import fi.keskisuomalainen.areader.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewGroup

internal object SettingsExtraGroupsConfigurator {
    @JvmStatic
    public fun configureButtons(extraGroupView: View,
                                buttons: Array<SettingsViewButton>,
                                container: ViewGroup,
                                resources: Resources) {
        val cardViewButtonsContainer: ViewGroup = extraGroupView.findViewById(R.id.m_extra_settings_card_view_container)
        // Destructuring binds the first and third components of SettingsViewButton as title and
        // url, ignoring the second.
        for ((title, _, url) in buttons) {
            // TODO Should something else be set as the subtitle?
            val button = Button(ContextThemeWrapper(container.context, R.style.Maggio_Button))
            button.text = title
            // The handler opens the URL with the container's context before recording the tap.
            button.setOnClickListener {
                CommonIntentLauncher.openUrl(url, container.context)
                onSettingsExternalLinkTapped(url)
            }
            val layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // There is a top margin but no bottom margin, so the vertical margin sits above each
            // button, including the first.
            layoutParams.setMargins(
                resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                resources.getDimension(R.dimen.m_card_button_vertical_margin).toInt(),
                resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                0)
            button.layoutParams = layoutParams
            cardViewButtonsContainer.addView(button)
        }
    }

    @JvmStatic
    public fun configureCardView(inflater: LayoutInflater, resources: Resources): View {
        // Inflating with a null parent drops the root's own layout params, so the params set below
        // are the only ones.
        val cardView: View = inflater.inflate(R.layout.m_view_extra_settings_card, null)
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
            resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
            resources.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
            resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
            0)
        cardView.layoutParams = layoutParams
        return cardView
    }

    @JvmStatic
    public fun configureExtraGroups(extraGroups: Array<SettingsViewGroup>,
                                    container: ViewGroup,
                                    extraCardViews: Int,
                                    inflater: LayoutInflater): MutableList<View> {
        val cardViews = mutableListOf<View>()
        val resources = container.resources

        for ((buttons, title) in extraGroups) {
            val view = configureCardView(inflater, resources)
            // Cards go after the first extraCardViews children and after cards added earlier in
            // this call. For example, with extraCardViews 2 the third group's card lands at index
            // 4.
            container.addView(view, extraCardViews + cardViews.size)
            configureTitle(title, view)
            configureButtons(view, buttons, container, resources)
            cardViews.add(view)
        }

        return cardViews
    }

    @JvmStatic
    public fun configureTitle(title: String?, extraGroupView: View) {
        // A null title leaves the title view's visibility as the layout defines it.
        if (title != null) {
            val titleView: TextView = extraGroupView.findViewById(R.id.extra_settings_title)
            titleView.text = title
            titleView.visibility = View.VISIBLE
        }
    }
}
