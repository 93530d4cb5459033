/*
 * Saves PublisherData as Gson JSON under one SharedPreferences key and reads it back, giving null
 * when the key is absent. A null argument is stored as JSON null, which also reads back as null.
 */
@file:JvmName("PublisherDataStoreFile")

package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson

class PublisherDataStore(private val sharedPreferences: SharedPreferences) {
    fun getPublisherData(): PublisherData? =
        sharedPreferences.getString(KEY_PUBLISHER_DATA, null)?.let {
            Gson().fromJson(it, PublisherData::class.java)
        }

    fun setPublisherData(publisherData: PublisherData?) {
        val json = Gson().toJson(publisherData)
        sharedPreferences.edit { putString(KEY_PUBLISHER_DATA, json) }
    }
}

private const val KEY_PUBLISHER_DATA = "fi.selbenix.maggio.library.UserProfile.publisherData"
