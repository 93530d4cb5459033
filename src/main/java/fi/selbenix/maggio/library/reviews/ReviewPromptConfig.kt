/*
 * Gson-mapped review prompt rules: a cooldown in days between prompts, an issues-read threshold,
 * and launch-frequency and dialog-text sub-configs; meeting either threshold is enough.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptConfig(
    @SerializedName("minimum_days_between_prompts")
    val minimumDaysBetweenPrompts: Int,
    @SerializedName("editions_issues_read")
    val editionsIssuesRead: Int,
    @SerializedName("app_launches")
    val appLaunches: ReviewPromptAppLaunchesConfig,
    @SerializedName("text_config")
    val textConfig: ReviewPromptTextConfig,
)
