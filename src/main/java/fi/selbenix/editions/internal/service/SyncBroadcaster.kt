/*
 * Sends sync start and end events as local broadcasts, with the sync type, a success flag and an
 * optional status code as intent extras. A start is sent only once per instance, and end events
 * are dropped until it has been sent, since nothing shown clears the flag.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class SyncBroadcaster(
    private val localBroadcastManager: LocalBroadcastManager
) {

    companion object {
        const val DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra."
        const val DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action."

        const val ACTION_SYNC_START = DEFAULT_ACTION_PREFIX + "SYNC_START"
        const val ACTION_SYNC_END = DEFAULT_ACTION_PREFIX + "SYNC_END"

        /**
         * Boolean extra telling whether the sync succeeded
         */
        const val EXTRA_SYNC_SUCCESS = "${DEFAULT_EXTRA_PREFIX}SYNC_SUCCESS"
        const val EXTRA_SYNC_TYPE = "${DEFAULT_EXTRA_PREFIX}SYNC_TYPE"

        /**
         * Values carried in the EXTRA_SYNC_TYPE extra.
         */
        const val SYNC_TYPE_ISSUES = 300
        const val SYNC_TYPE_APP_CONFIG = 301
        const val EXTRA_SYNC_CODE = "${DEFAULT_EXTRA_PREFIX}STATUS_CODE"
    }

    private var syncNotified = false

    /**
     * The status code extra is added only when a code is given; LibrarySync never passes one.
     */
    fun broadcastEndSync(type: Int, success: Boolean, statusCode: Int? = null) {
        if (syncNotified) {
            Intent(ACTION_SYNC_END).run {
                putExtra(EXTRA_SYNC_TYPE, type)
                putExtra(EXTRA_SYNC_SUCCESS, success)
                statusCode?.let {
                    putExtra(EXTRA_SYNC_CODE, statusCode)
                }
                localBroadcastManager.sendBroadcast(this)
            }
        }
    }

    fun broadcastStartSync(type: Int) {
        if (!syncNotified) {
            Intent(ACTION_SYNC_START).run {
                putExtra(EXTRA_SYNC_TYPE, type)
                localBroadcastManager.sendBroadcast(this)
            }
            syncNotified = true
        }
    }
}
