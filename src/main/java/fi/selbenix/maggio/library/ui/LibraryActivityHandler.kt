/*
 * Routes MSG_OPEN_ISSUE messages to LibraryActivity.openIssue. The activity is held only weakly,
 * so a late message does nothing once the activity is gone.
 */
package fi.selbenix.maggio.library.ui

import android.os.Handler
import android.os.Message
import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.lang.ref.WeakReference

internal class LibraryActivityHandler(activity: LibraryActivity) : Handler() {

    private val mActivity: WeakReference<LibraryActivity> = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        if (msg.what == LibraryActivityMessages.MSG_OPEN_ISSUE.value) {
            // Senders must put a CatalogEntry in obj; any other type makes this cast throw.
            val catalogEntry = msg.obj as CatalogEntry
            val activity = mActivity.get()
            activity?.openIssue(catalogEntry)
        }
    }
}
