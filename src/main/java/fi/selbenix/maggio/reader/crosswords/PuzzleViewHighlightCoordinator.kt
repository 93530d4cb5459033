/*
 * Decides when to flash the puzzle view as a reminder hint. It uses default shared preferences
 * across launches and a process-wide flag within one launch. Hints stop for good once
 * userHasInteractedWithPuzzles has recorded the interaction flag.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.preference.PreferenceManager

class PuzzleViewHighlightCoordinator(private val view: PuzzleView, private val context: Context) {

    companion object {
        /**
         * Shared by every instance for the life of the process, so the reminder counter rises at
         * most once per process.
         */
        private var hintShownInSession = false
    }

    fun opportunityToHighlight() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val userHasInteracted = defaultSharedPreferences.getBoolean("fi.selbenix.puzzles.user_has_interacted", false)
        if (userHasInteracted) { return }
        val numTimesReminded = defaultSharedPreferences.getInt("fi.selbenix.puzzles.num_interactive_reminders", 0)
        // Stored counts from 0 through 10 still pass and then increment. A user who never
        // interacts therefore gets hints in up to 11 processes, with a flash on every call within
        // each one.
        if (numTimesReminded > 10) { return }
        if (!hintShownInSession) {
            defaultSharedPreferences.edit().putInt("fi.selbenix.puzzles.num_interactive_reminders", (numTimesReminded + 1)).apply()
        }
        hintShownInSession = true
        view.flash()
    }

    fun userHasInteractedWithPuzzles() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fi.selbenix.puzzles.user_has_interacted", true).apply()
    }
}
