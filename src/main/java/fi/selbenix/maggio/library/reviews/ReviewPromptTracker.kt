/*
 * Persists review prompt inputs in SharedPreferences: launch dates and the last prompt date as
 * Gson JSON, plus a counter of opened issues. Each property reads storage on every access. Each
 * on-method reads the current value, updates it and writes it back asynchronously with apply().
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

internal class ReviewPromptTracker(
    // Keep track of as many elements as needed to determine the review prompt rules plus a little
    // bit of extra dates.
    private val maxAppLaunchesToKeep: Int,
    private var sharedPreferences: SharedPreferences,
) {
    private val gson = Gson()

    /**
     * Returns an empty list when nothing has been stored, with the oldest launch first.
     */
    val appLaunches: List<Date>
        get() {
            val appLaunchesJson = sharedPreferences.getString(KEY_APP_LAUNCHES, "[]")
                ?: "[]"
            val type = object : TypeToken<List<Date>>() {}.type
            return gson.fromJson<List<Date>>(
                appLaunchesJson,
                type
            )
        }

    val issuesRead: Int
        get() = sharedPreferences.getInt(KEY_ISSUES_READ, 0)

    /**
     * Null until onPromptRequested has run once.
     */
    val lastPromptDate: Date?
        get() {
            val lastPromptDateJson = sharedPreferences.getString(KEY_LAST_PROMPT_DATE, null)
                ?: return null
            val type = object : TypeToken<Date>() {}.type
            return gson.fromJson(lastPromptDateJson, type)
        }

    fun onAppLaunch() {
        val editor = sharedPreferences.edit()

        // Save the date launch

        val newDates = appLaunches.toMutableList().apply {
            add(Date())
        }.let { dates ->
            if (dates.size > maxAppLaunchesToKeep) {
                val startIndex = dates.size - maxAppLaunchesToKeep
                dates.subList(startIndex, dates.size)
            } else {
                dates
            }
        }

        val newDatesJson = gson.toJson(newDates)
        editor.putString(KEY_APP_LAUNCHES, newDatesJson)
        editor.apply()
    }

    fun onPromptRequested() {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_LAST_PROMPT_DATE, gson.toJson(Date()))
        editor.apply()
    }

    fun onUserOpenIssue() {
        val editor = sharedPreferences.edit()
        // The counter reads as 0 when unset, so the first call stores 1.
        editor.putInt(KEY_ISSUES_READ, issuesRead + 1)
        editor.apply()
    }

    companion object {
        const val KEY_APP_LAUNCHES = "richie.review_prompt.app_launches"
        const val KEY_ISSUES_READ = "richie.review_prompt.issues_read"
        const val KEY_LAST_PROMPT_DATE = "richie.review_prompt.last_prompt_date"
    }
}
