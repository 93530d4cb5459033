/*
 * Maps exact callback URLs from the local news pages to actions: skip-screen closes the view,
 * local_feed_editor opens the editor, and anything else, including any variation, is UNKNOWN.
 */
package fi.selbenix.maggio.library.localnews

class LocalNewsEditorWebViewCallbacks {
    enum class Callback {
        CLOSE_VIEW,
        OPEN_EDITOR,
        UNKNOWN
    }

    companion object {
        fun onCallback(callback: String): Callback {
            return when (callback) {
                "maggio-callback:///skip-screen" -> Callback.CLOSE_VIEW
                "maggio-callback:///local_feed_editor" -> Callback.OPEN_EDITOR
                else -> Callback.UNKNOWN
            }
        }
    }
}
