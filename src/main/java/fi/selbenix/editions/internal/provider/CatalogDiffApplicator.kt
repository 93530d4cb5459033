/*
 * Applies a CatalogDiff to stored catalog JSON and emits the updated JSON text through a Single.
 * The catalog's issues_hash must equal the diff's previous hash. applyDiff then runs each ADD or
 * REMOVE on the issues array in order, and the new hash and array are written back only when all
 * operations succeed. Every failure rejects the Single, and all failures except a missing hash are
 * also reported.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.rx.Singles
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val ISSUES_HASH = "issues_hash"
private const val ISSUES_ARRAY = "issues"

internal fun applyDiffToCatalog(catalogData: String, diff: CatalogDiff): Single<String> =
    Singles.fromClosure<String> { fulfill, reject ->
        try {
            val catalog = JSONObject(catalogData)
            // A catalog without a hash cannot be matched to any diff, so it is rejected without an
            // error report.
            if (!catalog.has(ISSUES_HASH)) {
                reject(Exception("catalog doesn't have issues hash"))
                return@fromClosure
            }

            val existingHash = catalog.getString(ISSUES_HASH)
            // A diff only applies to the exact catalog it was computed from; for example, catalog
            // hash "A" against previous hash "B" rejects.
            if (existingHash != diff.previousIssuesHash) {
                val message = "Existing diff hash '$existingHash' doesn't match previous hash '${diff.previousIssuesHash}' from response"
                RichieErrorReporting.sendErrorReport(message)
                reject(Exception(message))
                return@fromClosure
            }

            // optJSONArray hands back the catalog's own array, so applyDiff edits it in place. A
            // missing issues value, or one that is not an array, starts from an empty array.
            val existingIssues = catalog.optJSONArray(ISSUES_ARRAY) ?: JSONArray()
            val issues = applyDiff(existingIssues, diff.diff, existingHash, diff.issuesHash)
            if (issues == null) {
                reject(Exception("unable to apply diff"))
                return@fromClosure
            }

            // The hash and array are written only after every operation has succeeded, so a
            // rejected diff never emits a half-updated catalog.
            catalog.put(ISSUES_HASH, diff.issuesHash)
            catalog.put(ISSUES_ARRAY, issues)

            val result = catalog.toString()
            fulfill(result)
        } catch (e: Exception) {
            RichieErrorReporting.sendErrorReport("Exception applying diff with hashes current(${diff.issuesHash}) - previous(${diff.previousIssuesHash}) - $e")
            reject(e)
        }
    }

/**
 * Returns the same array after applying the operations in sequence, or null at the first one that
 * fails, after reporting it. Operations applied before the failure stay applied. The hashes appear
 * only in report messages.
 */
private fun applyDiff(
    issues: JSONArray,
    diff: Array<DiffOperation>,
    curentHash: String,
    newHash: String
): JSONArray? {
    // Each index refers to the array as changed by the earlier operations, so order matters; for
    // example, REMOVE 0 followed by ADD 0 replaces the first issue.
    for (operation in diff) {
        when (operation.operation) {
            DiffOperationType.ADD -> {
                val index = operation.index
                // ADD accepts 0 through length, where an index equal to length appends; with 3
                // issues, index 3 appends and index 4 fails.
                if (issues.length() < index) {
                    RichieErrorReporting.sendErrorReport("Diff add operation out of bounds, issues count: ${issues.length()} - index: $index - current hash: '$curentHash' - new hash: '$newHash'")
                    return null
                }
                val issue = operation.issue
                if (issue == null) {
                    RichieErrorReporting.sendErrorReport("Diff add operation doesn't have an issue, current hash '$curentHash' - new hash: '$newHash'")
                    return null
                }

                try {
                    insert(index, JSONObject(issue), issues)
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport("Diff add operation failed at index $index, current hash '$curentHash' - new hash: '$newHash'")
                    return null
                }
            }

            DiffOperationType.REMOVE -> {
                val index = operation.index
                // REMOVE needs an existing element, so the index must be below length; with 3
                // issues, only 0 to 2 pass.
                if (issues.length() <= index) {
                    RichieErrorReporting.sendErrorReport("Diff remove operation out of bounds, issues count: ${issues.length()} - index: $index - current hash: '$curentHash' - new hash: '$newHash'")
                    return null
                }

                val issue = issues.getJSONObject(index)
                val guidString = issue.optString("guid")
                if (guidString == null) {
                    RichieErrorReporting.sendErrorReport("Diff remove operation doesn't have a guid, current hash: '$curentHash' - new hash: '$newHash'")
                    return null
                }

                // The element at the index must carry the guid the operation names, so a REMOVE
                // only deletes that exact issue; an unparsable guid also fails the diff.
                try {
                    val currentGuid = UUID.fromString(guidString)
                    if (currentGuid != operation.uuid) {
                        RichieErrorReporting.sendErrorReport("Diff remove operation doesn't match, existing guid: $currentGuid - operation guid: ${operation.uuid} - current hash: '$curentHash' - new hash: '$newHash'")
                        return null
                    }
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport("Unable to parse guid from diff remove operation, current hash: '$curentHash' - new hash: '$newHash'")
                    return null
                }

                // Later elements shift left, so the next operation's indexes see the shorter
                // array.
                issues.remove(index)
            }
        }
    }
    return issues
}

// Shifts the items from index onwards one step right and puts the issue at index
private fun insert(index: Int, issue: JSONObject, issues: JSONArray) {
    // Starting at length makes the first put grow the array by one; with length 3 and index 1,
    // element 2 moves to 3 and element 1 moves to 2, then the issue lands at 1. When the index
    // equals length, the loop is empty and the put appends.
    for (i in issues.length() downTo index + 1) {
        issues.put(i, issues[i - 1])
    }
    issues.put(index, issue)
}

private fun remove(index: Int, issues: JSONArray): JSONArray {
    val newIssues = JSONArray()
    for (i in 0 until issues.length()) {
        if (i != index) {
            newIssues.put(issues[i])
        }
    }
    return newIssues
}
