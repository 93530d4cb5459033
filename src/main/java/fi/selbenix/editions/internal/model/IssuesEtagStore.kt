/*
 * Persists ETag strings in the given SharedPreferences: one global value under KEY_ISSUES_ETAG and
 * one per feed under that key with the feed id appended. Assigning or saving null removes the
 * entry, so a later read returns null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.editions.internal.model.IssuesEtagStoreKt.KEY_ISSUES_ETAG

class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {
    var etag: String?
        get() = sharedPreferences.getString(KEY_ISSUES_ETAG, null)
        set(etag) {
            if (etag == null) {
                sharedPreferences.edit { remove(KEY_ISSUES_ETAG) }
            } else {
                sharedPreferences.edit { putString(KEY_ISSUES_ETAG, etag) }
            }
        }

    fun etagForFeedId(id: String): String? {
        return sharedPreferences.getString(KEY_ISSUES_ETAG + id, null)
    }

    fun saveEtagForFeedId(id: String, eTag: String?) {
        if (eTag == null) {
            sharedPreferences.edit { remove(KEY_ISSUES_ETAG + id) }
        } else {
            sharedPreferences.edit { putString(KEY_ISSUES_ETAG + id, eTag) }
        }
    }
}
