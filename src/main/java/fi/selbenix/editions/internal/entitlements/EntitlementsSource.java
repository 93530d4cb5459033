/*
 * Three entitlement source values: NONE, IAP and LOGIN.
 */
package fi.selbenix.editions.internal.entitlements;

public enum EntitlementsSource {
    NONE,
    IAP,
    LOGIN,
}
