/*
 * Keeps one app-wide configuration, stored as a JSON string with its ETag in default shared
 * preferences, and tells registered listeners when it changes. configure must run first to supply
 * the context, the preferences editor and the asset pack downloader; without the editor or
 * downloader, setAppConfigWithoutNotifying throws IllegalStateException. An incoming config is
 * parsed and patched with preview identifiers in preview deployments. When a context is set, its
 * asset pack is downloaded after the migration, and the config is stored only once that download
 * succeeds. setAppConfig wraps this and, on success, calls each listener still reachable through
 * its weak reference.
 */
package fi.selbenix.maggio.library.io

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.preview.util.AuthorUtils
import java.lang.ref.WeakReference
import nl.komponents.kovenant.ui.alwaysUi
import org.json.JSONException
import org.json.JSONObject

enum class AppConfigUpdate {
    INSTANCE;

    interface ListenerRunnable {
        fun run(listener: Listener)
    }

    interface Listener {
        fun onAppConfigUpdated()
    }

    var context: Context? = null
    private var assetPackDownloader: AssetPackDownloader? = null

    var editor: SharedPreferences.Editor? = null

    /**
     * Listeners are held weakly, so registering does not keep a listener alive; ones already
     * collected are skipped when notifying.
     */
    private val updateListeners = ArrayList<WeakReference<Listener>>()

    private var uiTreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Iterates over a copy while holding the lock, so a listener that registers another listener
     * from its own callback does not disturb the loop.
     */
    private fun updateListeners(runnable: ListenerRunnable) {
        synchronized(updateListeners) {
            for (reference in ArrayList(updateListeners)) {
                val listener = reference.get()
                if (listener != null) {
                    runnable.run(listener)
                }
            }
        }
    }

    fun addUpdateListener(listener: Listener) {
        synchronized(updateListeners) {
            updateListeners.add(WeakReference(listener))
        }
    }

    /**
     * Removes the stored config and ETag without calling listeners; does nothing until configure
     * has created the editor.
     */
    fun cleanAppConfigWithoutNotifying() {
        val editor = this.editor
        if (editor != null) {
            editor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I")
            editor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG")
            editor.apply()
        }
    }

    /**
     * One editor is created here and reused for every later write, each ended with apply.
     */
    @SuppressLint("CommitPrefEdits")
    fun configure(
        context: Context,
        assetPackDownloader: AssetPackDownloader
    ) {
        this.context = context
        this.editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        this.assetPackDownloader = assetPackDownloader
    }

    fun setAppConfig(
        appConfig: String?,
        eTag: String?,
        completion: (success: Boolean) -> Unit
    ) {
        // Listeners are notified only when storing succeeded; the caller's completion is handed to
        // uiTreadExecutor afterwards with the same flag either way.
        Assertions.assertMainThread()
        setAppConfigWithoutNotifying(appConfig, eTag) { success ->
            if (success) {
                updateListeners(object : ListenerRunnable {
                    override fun run(listener: Listener) {
                        listener.onAppConfigUpdated()
                    }
                })
            }
            uiTreadExecutor.execute { completion(success) }
        }
    }

    fun setAppConfigWithoutNotifying(
        appConfig: String?,
        eTag: String?,
        completion: (success: Boolean) -> Unit
    ) {
        // A null or empty config skips everything and reports success without touching stored
        // values.
        var newAppConfig = appConfig
        Assertions.assertMainThread()
        Log.debug("$newAppConfig")
        check(editor != null) { "This class has not been configured" }
        check(assetPackDownloader != null) { "This class has not been configured" }
        if (newAppConfig != null && newAppConfig.isNotEmpty()) {
            try {
                val newAppConfigJSON = JSONObject(newAppConfig)
                // In preview the config gets the preview's server name and app id; a missing id,
                // or the literal text "null", becomes a placeholder id, and the rewritten JSON
                // text is what gets stored.
                if (LibraryDeployment.isPreview()) {
                    newAppConfigJSON.put("server_name", AuthorUtils.previewId)
                    val richieAppId = AuthorUtils.richieAppId
                    newAppConfigJSON.put(
                        "richie_app_id",
                        if (richieAppId == null || "null" == richieAppId) {
                            "fi.selbenix.maggio.missing.richieappid"
                        } else {
                            richieAppId
                        }
                    )
                    newAppConfig = newAppConfigJSON.toString()
                }
                // optString with a null fallback leaves this null when the key is absent, which
                // later decides success when there is no context.
                val assetPackManifestUrl =
                    newAppConfigJSON.optString("asset_pack_manifest_url", null)
                val context = this.context
                // When a context is set and the chained result is non-null, the method returns
                // here and completion is left to the download callback, which writes the config
                // and ETag only if the download succeeded.
                if (context != null
                    && migrateAssetPackDataIfNeeded(context).alwaysUi {
                        // After finishing the migration on data, the asset pack gets downloaded.
                        assetPackDownloader?.downloadAssetPack(
                            context,
                            assetPackManifestUrl
                        ) { success ->
                            if (success) {
                                val editor = this.editor
                                if (editor != null) {
                                    editor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", newAppConfig)
                                    editor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", eTag)
                                    editor.apply()
                                }
                            }
                            completion(success)
                        }
                    } != null
                ) {
                    return
                }

                // Reached without a context; previews store the config directly and report
                // success.
                if (LibraryDeployment.isPreview()) {
                    val editor = this.editor
                    if (editor != null) {
                        editor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", newAppConfig)
                        editor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", eTag)
                        editor.apply()
                    }
                    completion(true)
                    return
                }

                // Without a context no asset pack can be downloaded, so this only
                // succeeds when the config has no asset pack.
                completion(assetPackManifestUrl == null)
                return
            } catch (e: JSONException) {
                e.printStackTrace()
                completion(false)
                return
            }
        }
        completion(true)
    }
}
