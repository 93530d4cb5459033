/*
 * Shows the push notification settings screen: onCreate builds the interactor and registers this
 * fragment as its listener, onCreateView inflates the layout and wires the master switch, close
 * button and dark background, and updateViews draws each ViewModel into the master switch, the
 * description text and the topic list. User toggles go to the interactor, which saves them and
 * calls onViewModelUpdate with a fresh model, so the screen is redrawn from stored state after
 * every change. If a dependency is missing in onCreate, the layout still inflates but nothing is
 * shown and the master switch does nothing.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsInteractor.ViewModel
import fi.selbenix.maggio.library.ui.FragmentPresenter

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
    private lateinit var interactor: PushNotificationSettingsInteractor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning early leaves interactor uninitialised, so onStart and the switch callback
        // check for that before using it.
        context ?: return
        val notificationsManager = NotificationsManagerHolder.notificationsManager
        val profile = UserProfile.newInstance(context!!) ?: return
        // Without a push configuration there are no topics to show, so setup stops here like the
        // other early returns.
        val pushNotificationsConfig = PushNotificationConfigProviderHolder.pushNotificationConfigProvider.pushNotificationConfig ?: return
        interactor = PushNotificationSettingsInteractor(
            notificationsManager,
            PushNotificationSettings(profile, pushNotificationsConfig),
            pushNotificationsConfig,

        )
        // addListener posts a model at once, but no view exists yet, so updateViews returns early;
        // the first real draw happens in onStart.
        interactor.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list)
            ?: return null
        val backgroundView = view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background)
            ?: return null

        // Vertical scrolling is turned off for the topic list, so the list itself never scrolls.
        recyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        val switch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)
        // Setting isChecked from updateViews also fires this listener when the value changes; the
        // call goes to the interactor once and then settles, because the next model carries the
        // same value.
        switch.setOnCheckedChangeListener { _, isChecked ->
            if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked)
        }

        // Tapping the dark background view closes the screen the same way as the close button.
        backgroundView.setOnClickListener {
            dismissFragment()
        }

        setupCloseButton(view)
        localizeViews(view)

        return view
    }

    override fun onStart() {
        super.onStart()
        if (!::interactor.isInitialized) return
        updateViews(interactor.viewModel())
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        updateViews(viewModel)
    }

    private fun dismissFragment() {
        // When the fragment is not attached there is no manager, and the tap is ignored.
        val manager = fragmentManager ?: return
        FragmentPresenter.closeFragment(manager, this)
    }

    private fun localizeViews(view: View) {
        // Labels come from the globally held locale context rather than from the fragment's own
        // resources.
        val localeContext = LocaleContextHolder.INSTANCE.localeContext

        view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)
            .text = localeContext.getString(R.string.ui_enable_push_notifications)
    }

    private fun setupCloseButton(view: View) {
        view.findViewById<Button>(R.id.m_push_notification_settings_close_button).setOnClickListener {
            dismissFragment()
        }
    }

    private fun updateViews(model: ViewModel) {
        // Updates that arrive before onCreateView or after the view is destroyed are dropped.
        val viewRoot = view ?: return
        val masterSwitch = viewRoot.findViewById<Switch>(R.id.push_notifications_ui_master_switch) ?: return
        val recyclerView = viewRoot.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return

        masterSwitch.isChecked = model.masterSwitchOn
        val topicDescription = viewRoot.findViewById<TextView>(R.id.push_notifications_ui_topics_description)
        topicDescription.text = model.topicsDescription

        val inflater = layoutInflater ?: return
        // A new adapter is built on every update and captures this model, so all rows are bound
        // again from the latest snapshot.
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return model.topics.count()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val cellView = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
                return ViewHolder(cellView)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val cellView = holder.itemView

                val switch = cellView.findViewById<Switch>(R.id.push_notification_topic_switch) ?: return
                val topicDescription = cellView.findViewById<TextView>(R.id.push_notification_topic_description) ?: return

                // Positions index the filtered topic list, so only topics with a non-empty name
                // appear as rows.
                val topic = model.topics[position]

                switch.text = topic.name
                // Topic rows are disabled whenever the master switch is off, since Topic.enabled
                // copies the master switch state.
                switch.isEnabled = topic.enabled
                switch.isChecked = topic.checked
                topicDescription.text = topic.description

                switch.setOnCheckedChangeListener { _, isChecked ->
                    interactor.setTopicEnabled(topic.id, isChecked)
                }
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * The bundle is left empty; this fragment reads no arguments.
         */
        fun newInstance(): Fragment {
            val fragment = PushNotificationSettingsFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
