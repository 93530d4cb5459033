/*
 * Holds the one app configuration for the process: its raw JSON and the Appconfig parsed from it,
 * saved in the default shared preferences. configure must run first; it loads the saved JSON once,
 * and later calls only log a warning. setAppConfig before configure is logged and ignored.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import fi.selbenix.common.Log

object AppconfigHolder {
    private var preferences: SharedPreferences? = null
    private val gson: Gson = GsonProvider.defaultGson
    var appconfigJsonString: String? = null
        private set

    var appconfig: Appconfig? = null
        private set

    fun configure(context: Context) {
        if (this.preferences != null) {
            Log.warn { "Class already configured." }
            return
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context)
        this.appconfigJsonString = this.preferences?.getString("almatalentkirjatappconfig", null)
        this.appconfig = this.parseAppconfig(this.appconfigJsonString)
    }

    fun setAppConfig(json: String) {
        if (this.preferences != null) {
            this.preferences!!.edit().putString("almatalentkirjatappconfig", json).apply()
            this.appconfigJsonString = json
            this.appconfig = this.parseAppconfig(json)
        } else {
            Log.warn { "Class not configured." }
        }
    }

    /**
     * Any Gson failure is logged and gives null. Bad JSON therefore leaves appconfig null while
     * appconfigJsonString still holds the text.
     */
    private fun parseAppconfig(json: String?): Appconfig? {
        try {
            return gson.fromJson(json, Appconfig::class.java)
        } catch (e: Exception) {
            Log.error(e)
        }
        return null
    }
}
