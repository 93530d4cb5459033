/*
 * Declares an empty final class with no fields or methods.
 */
package fi.selbenix.maggio.library.entitlements;

public final class IapVerifyConsumePurchaseHelperKt {
}
