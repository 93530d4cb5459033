/*
 * Holds one product id; two instances are equal when their ids match.
 */
package fi.selbenix.maggio.library.entitlements

data class SingleProduct(val productId: String)
