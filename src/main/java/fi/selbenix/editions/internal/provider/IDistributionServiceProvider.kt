package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/** Creates the helpers for requests to the distribution service. */
interface IDistributionServiceProvider {
    /** A helper for content requests, sending the stored issues ETag. */
    fun newContentService(): DistributionServiceHelper

    /** A helper for the public service endpoint, sending the user's authorization. */
    fun newPublicService(etag: String?): DistributionServiceHelper
}
