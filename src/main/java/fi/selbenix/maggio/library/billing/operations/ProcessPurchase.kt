/*
 * Turns the result Intent of a billing purchase flow into one callback on
 * DistProcessPurchaseResult. preCheckPurchaseResult maps the RESPONSE_CODE extra to a
 * PurchasePreCheckResult. For an OK response, processPurchaseForDist rewraps the
 * INAPP_PURCHASE_DATA JSON into the shape Maggio Dist expects before reporting success. Other
 * responses end as cancel or failure.
 */
@file:JvmName("ProcessPurchase")

package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Intent

import fi.selbenix.common.Log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun preCheckPurchaseResult(data: Intent?): PurchasePreCheckResult {
	if (data == null)
		return PurchasePreCheckResult.FAILED

	// A missing extra gives -100, which fromInt maps to FAILED, just like an unknown code.
	val resultCode = data.getIntExtra("RESPONSE_CODE", -100)

	return PurchasePreCheckResult.fromInt(resultCode)
}

internal fun processPurchaseForDist(resultCode: Int, data: Intent, processPurchaseResult: DistProcessPurchaseResult) {
	val preCheckResult: PurchasePreCheckResult = preCheckPurchaseResult(data)

	when (preCheckResult) {
		PurchasePreCheckResult.OK -> {
			val purchaseDataJson = data.getStringExtra("INAPP_PURCHASE_DATA")
			var distPurchaseInfo: String? = null
			if (purchaseDataJson != null) {
				try {
					// convert to JSON
					val sourceJson = JSONObject(purchaseDataJson)
					val purchaseInfoList = JSONArray()
					purchaseInfoList.put(sourceJson)
					// construct object expected by Maggio Dist
					val purchaseInfoContainer = JSONObject()
					// Example: {"developerPayload":"abc",…} becomes
					// {"abc":[{"developerPayload":"abc",…}]}. If developerPayload is missing, a
					// JSONException is thrown and distPurchaseInfo stays null.
					val receiptIdentifier = sourceJson.getString("developerPayload")
					purchaseInfoContainer.put(receiptIdentifier, purchaseInfoList)
					distPurchaseInfo = purchaseInfoContainer.toString()
				} catch (e: JSONException) {
					Log.error(e)
				}
			}
			// Success needs both parsed data and an activity RESULT_OK. An OK billing response
			// with any other activity result code is reported as a failure.
			if (distPurchaseInfo != null && resultCode == Activity.RESULT_OK) {
				processPurchaseResult.purchaseProcessedForDist(distPurchaseInfo)
			} else if (resultCode == Activity.RESULT_OK) {
				// ok result, but no purchase data received
				Log.warn("OK result, but no purchase data received.")
				processPurchaseResult.purchaseProcessingFailed()
			} else {
				// unknown result code
				Log.warn("Unknown result code: $resultCode")
				processPurchaseResult.purchaseProcessingFailed()
			}
		}
		PurchasePreCheckResult.CANCELED -> processPurchaseResult.purchaseCanceled()
		else -> processPurchaseResult.purchaseProcessingFailed()
	}
}
