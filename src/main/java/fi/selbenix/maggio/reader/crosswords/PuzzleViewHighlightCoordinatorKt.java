/*
 * Holds one numeric limit of ten interactive reminders and two string keys, one named for a
 * reminder count and one for whether the user has interacted with puzzles.
 */
package fi.selbenix.maggio.reader.crosswords;

public final class PuzzleViewHighlightCoordinatorKt
{
    public static final int NUM_INTERACTIVE_REMINDERS_ALLOWED = 10;
    public static final String NUM_INTERACTIVE_REMINDERS = "fi.selbenix.puzzles.num_interactive_reminders";
    public static final String USER_HAS_INTERACTED_WITH_PUZZLES_KEY = "fi.selbenix.puzzles.user_has_interacted";
}
