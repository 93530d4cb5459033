/*
 * Holds the publisher display name that Gson reads from the PublisherDisplayName JSON field.
 */
package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

data class PublisherData(@SerializedName("PublisherDisplayName") val publisherDisplayName: String?)
