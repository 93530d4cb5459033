/*
 * Keeps the most recent AlertConfiguration as Gson JSON under one fixed SharedPreferences key.
 * Each call builds a new Gson. The getter returns null when nothing has been stored.
 */
@file:JvmName("IssuesJsonAlertConfigurationStoreFile")

package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson

class IssuesJsonAlertConfigurationStore(private val sharedPreferences: SharedPreferences) {
    fun getAlertConfiguration(): AlertConfiguration? {
        val json = sharedPreferences.getString(LAST_ISSUES_JSON_ALERT_KEY, null)
        json?.let {
            return Gson().fromJson(it, AlertConfiguration::class.java)
        }
        return null
    }

    fun setAlertConfiguration(alertConfiguration: AlertConfiguration?) {
        // A null argument becomes Gson's JSON text "null", which is stored rather than removing
        // the key; fromJson reads that back as null.
        val json = Gson().toJson(alertConfiguration)
        sharedPreferences.edit { putString(LAST_ISSUES_JSON_ALERT_KEY, json) }
    }
}

private const val LAST_ISSUES_JSON_ALERT_KEY = "lastIssuesJsonAlertKey"
