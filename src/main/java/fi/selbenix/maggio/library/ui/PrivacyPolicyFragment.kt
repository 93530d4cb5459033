/*
 * configure must run before the fragment is added, because onCreateView reads the prompt file name
 * and close callback that configure stores. onCreateView looks up the file in the current asset
 * pack, builds the MRAID wrapper on the global key-value store and the native request queue, and
 * returns that wrapper's web view as the fragment's whole view. onDestroyView disposes the
 * wrapper, so each view lifetime has its own.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio

/**
 * Shows the privacy policy prompt page in an MRAID web view; MraidConsentListener stores the
 * consent the page sets and runs onClose when the page closes. The settings are held in fields,
 * so a fragment recreated by the system closes itself at once.
 */
internal class PrivacyPolicyFragment : Fragment() {
    /**
     * Passed as it is to the consent listener; it is null only when configure never ran.
     */
    private var privacyPolicyConsent: PrivacyPolicyConsent? = null
    private var promptFileName: String? = null
    private var onClose: (() -> Unit)? = null
    private var webViewWrapper: MraidWebViewWrapper? = null

    fun configure(privacyPolicyConsent: PrivacyPolicyConsent, promptFileName: String, onClose: () -> Unit) {
        this.privacyPolicyConsent = privacyPolicyConsent
        this.promptFileName = promptFileName
        this.onClose = onClose
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val close = onClose
        // Null when no name was configured, no asset pack is loaded, or the pack has no such file;
        // any of these stops the view from being built.
        val promptFile = promptFileName?.let { AssetPackHolder.assetPack?.getFile(it) }
        if (close == null || promptFile == null) {
            Log.error("Privacy policy prompt not available: $promptFileName")
            // The fragment removes itself instead of showing an empty page, and returns no view.
            parentFragmentManager.beginTransaction().remove(this).commit()
            return null
        }

        val wrapper = MraidWebViewWrapper(context, Maggio.getGlobalKeyValueStore(context), NativeRequestQueueProvider.nativeRequestQueue)
        wrapper.setListener(MraidConsentListener(privacyPolicyConsent, close))
        wrapper.webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // WebView has DOM storage off by default; the prompt page gets it here.
        wrapper.webView.settings.domStorageEnabled = true
        wrapper.webView.loadUrl(promptFile.toFileUrl())
        // Kept so that onDestroyView can dispose the wrapper that owns this view.
        webViewWrapper = wrapper
        return wrapper.webView
    }

    override fun onDestroyView() {
        webViewWrapper?.dispose()
        // Cleared so that a later onCreateView starts from a new wrapper and a disposed one is not
        // disposed again.
        webViewWrapper = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The tag under which PrivacyPolicyPresenter adds this fragment as a modal.
         */
        const val TAG = "PrivacyPolicyFragment"
    }
}
