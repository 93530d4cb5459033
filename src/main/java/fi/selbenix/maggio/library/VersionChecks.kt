/*
 * Runs a one-time cleanup that deletes the cached issues JSON file and clears the stored issues
 * ETag. Completion is recorded in the default shared preferences, so later calls return at once.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.preference.PreferenceManager
import fi.selbenix.editions.internal.model.IssuesEtagStore
import java.io.File

internal class VersionChecks(
    private val context: Context,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesJsonFile: File,
) {

    companion object {

        @JvmStatic
        fun create(
            context: Context,
            issuesEtagStore: IssuesEtagStore,
            issuesJsonFile: File,
        ): VersionChecks {
            return VersionChecks(
                context,
                issuesEtagStore,
                issuesJsonFile,
            )
        }
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun getDidClearEtagAndIssuesJsonFor201911039() =
        preferences.getBoolean("did_clear_etag_and_issues_json_for_201911039", false)

    private fun setDidClearEtagAndIssuesJsonFor201911039() {
        preferences.edit().putBoolean("did_clear_etag_and_issues_json_for_201911039", true).apply()
    }

    fun performClearEtagAndIssuesJsonFor201911039() {
        if (getDidClearEtagAndIssuesJsonFor201911039()) {
            return
        }

        // delete returns false instead of throwing when the file is missing, so the ETag is still
        // cleared.
        issuesJsonFile.delete()
        issuesEtagStore.etag = null

        // The flag is set only after both are cleared, and apply writes it asynchronously, so an
        // interrupted run simply clears them again next time.
        setDidClearEtagAndIssuesJsonFor201911039()
    }
}
