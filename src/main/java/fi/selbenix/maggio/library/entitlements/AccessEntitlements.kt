/*
 * Holds what a user may open: either everything, or a list of product tags. The three factory
 * methods leave the unused part as false or null.
 */
package fi.selbenix.maggio.library.entitlements

class AccessEntitlements(val accessToEverything: Boolean, val accessToProducts: List<String>?) {
    companion object {
        fun noAccessEntitlements(): AccessEntitlements {
            return AccessEntitlements(false, null)
        }

        fun allAccessEntitlements(): AccessEntitlements {
            return AccessEntitlements(true, null)
        }

        fun accessToProducts(products: List<String>): AccessEntitlements {
            return AccessEntitlements(false, products)
        }
    }
}
