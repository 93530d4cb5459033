/*
 * Connects a SwipeRefreshLayout to a callback: a swipe calls onRefreshCallback, and a local
 * broadcast that reports the end of an issue sync turns the spinner off. The receiver is
 * registered at construction. It is unregistered when the layout leaves the window and registered
 * again when the layout returns. As a result, this controller has at most one active receiver at a
 * time.
 */
package fi.selbenix.maggio.library.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.editions.internal.service.SyncBroadcaster

class LambdaRefreshController(private var refreshContainer: SwipeRefreshLayout, private var onRefreshCallback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

    private var broadcastReceiver: BroadcastReceiver? = null

    init {
        listenToLibraryUpdates()
        refreshContainer.setOnRefreshListener(this)
        refreshContainer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Construction already registered a receiver, so this only registers again after a
                // detach.
                if (broadcastReceiver == null) {
                    listenToLibraryUpdates()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                broadcastReceiver?.let { LocalBroadcastManager.getInstance(v.context).unregisterReceiver(it) }
                // Clearing the field lets the next attach register a fresh receiver.
                broadcastReceiver = null
            }
        })
    }

    private fun listenToLibraryUpdates() {
        refreshContainer.context?.let { context ->
            val intentFilter = IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val syncEnd = "fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action
                    // A missing extra defaults to 0, which never equals SYNC_TYPE_ISSUES, so such
                    // broadcasts are ignored.
                    val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0) == SyncBroadcaster.SYNC_TYPE_ISSUES
                    if (syncEnd && syncType) {
                        // Only the spinner stops; the refresh callback is not called again.
                        refreshContainer.isRefreshing = false
                    }
                }
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver!!, intentFilter)
        }
    }

    override fun onRefresh() {
        onRefreshCallback()
    }
}
