/*
 * Parses a JSON download-info response into a DistDownloadInfo and reports the outcome as a Result
 * constant. parse does not let exceptions escape. Malformed JSON or a bad URL ends as
 * PARSING_FAILED, JSON missing required fields ends as INVALID_ENTITLEMENT, and only a complete
 * record yields OK with downloadInfo attached.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import java.net.URL
import org.json.JSONObject

object DistDownloadInfoParser {

    fun parse(json: String): Result {
        return try {
            val jsonObject = JSONObject(json)

            val downloadUrl = jsonObject.nonEmptyString("archive_url")
            val deltaUrl = jsonObject.nonEmptyString("metadata_url")
            val variantName = jsonObject.nonEmptyString("variant_name")
            // optInt yields 0 when the key is absent or not a number, so a missing version fails
            // the "< 1" check below; for example metadata_version 2 with package_version absent
            // gives INVALID_ENTITLEMENT.
            val deltaFormatVersion = jsonObject.optInt("metadata_version")
            val packageFormatVersion = jsonObject.optInt("package_version")
            val packageIv = jsonObject.nonEmptyString("iv")
            val packageKey = jsonObject.nonEmptyString("key")
            val deltaIv = jsonObject.nonEmptyString("source_iv")

            // variant_name may stay null and only one of the two IVs is needed, but key and both
            // URLs are required.
            if (
                downloadUrl == null ||
                deltaUrl == null ||
                (packageIv == null && deltaIv == null) ||
                packageKey == null ||
                deltaFormatVersion < 1 ||
                packageFormatVersion < 1
            ) {
                Result.INVALID_ENTITLEMENT
            } else {
                // Building a URL can throw MalformedURLException, which the catch below turns into
                // PARSING_FAILED rather than INVALID_ENTITLEMENT.
                Result.OK.downloadInfo(
                    DistDownloadInfo(
                        archiveUrl = URL(downloadUrl),
                        metadataUrl = URL(deltaUrl),
                        variantName = variantName,
                        metadataVersion = deltaFormatVersion,
                        archiveVersion = packageFormatVersion,
                        iv = packageIv,
                        decryptKey = packageKey,
                        dataIv = deltaIv,
                    )
                )
            }
        } catch (e: Exception) {
            Log.error(e)
            Result.PARSING_FAILED
        }
    }

    enum class Result {
        OK, PARSING_FAILED, INVALID_ENTITLEMENT;

        var downloadInfo: DistDownloadInfo? = null
            private set

        /**
         * Stores the info on the enum constant itself and returns that same constant, so callers
         * read downloadInfo from the returned Result.
         */
        fun downloadInfo(downloadInfo: DistDownloadInfo): Result {
            this.downloadInfo = downloadInfo
            return this
        }
    }

}
