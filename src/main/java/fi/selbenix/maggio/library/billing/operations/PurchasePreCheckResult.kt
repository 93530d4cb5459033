package fi.selbenix.maggio.library.billing.operations

internal enum class PurchasePreCheckResult constructor(val value: Int) {
	OK(0), //success
	CANCELED(1), //User pressed back or canceled a dialog
	SERVICE_UNAVAILABLE(2), //Network connection is down
	BILLING_UNAVAILABLE(3), //Billing API version is not supported for the type requested
	ITEM_UNAVAILABLE(4), //Requested product is not available for purchase
	DEVELOPER_ERROR(5), //Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	ERROR(6), //Fatal error during the API action
	ITEM_ALREADY_OWNED(7), //Failure to purchase since item is already owned
	ITEM_NOT_OWNED(8), //Failure to consume since item is not owned
	FAILED(-100); // Returned in case the value is not one of the known ones

	companion object {

		/**
		 * Built from each constant's value, so any code not listed here looks up as null.
		 */
		private val map = PurchasePreCheckResult.values().associateBy(PurchasePreCheckResult::value)

		/**
		 * Unknown codes fall back to FAILED instead of throwing. For example, fromInt(42) returns
		 * FAILED.
		 */
		fun fromInt(type: Int) = map[type] ?: PurchasePreCheckResult.FAILED
	}
}
