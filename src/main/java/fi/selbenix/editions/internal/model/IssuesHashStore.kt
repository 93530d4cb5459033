/*
 * Stores one issues hash per feed id in SharedPreferences, using a private key prefix with the id
 * appended. Saving null removes the entry instead of storing it, so a later read returns null.
 */
@file:JvmName("IssuesHashStoreFile")

package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import androidx.core.content.edit

class IssuesHashStore(private val sharedPreferences: SharedPreferences) {

    fun issuesHashForFeedId(id: String): String? {
        return sharedPreferences.getString(KEY_ISSUES_HASH + id, null)
    }

    fun saveIssuesHashForFeedId(id: String, eTag: String?) {
        if (eTag == null) {
            sharedPreferences.edit { remove(KEY_ISSUES_HASH + id) }
        } else {
            sharedPreferences.edit { putString(KEY_ISSUES_HASH + id, eTag) }
        }
    }
}

private const val KEY_ISSUES_HASH = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH"
