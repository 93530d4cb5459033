/*
 * Holds three string key constants, sharing one prefix, for tracking app launches, issues read and
 * the last review prompt date.
 */
package fi.selbenix.maggio.library.reviews;

public final class ReviewPromptTrackerKt {
    public static final String APP_LAUNCHES_KEY = "richie.review_prompt.app_launches";
    public static final String ISSUES_READ_KEY = "richie.review_prompt.issues_read";
    public static final String LAST_PROMPT_DATE_KEY = "richie.review_prompt.last_prompt_date";
}
