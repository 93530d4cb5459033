/*
 * Launch rule for the review prompt: at least times launches within the last periodDays days.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times")
    val times: Int,
    @SerializedName("period_days")
    val periodDays: Int,
)
