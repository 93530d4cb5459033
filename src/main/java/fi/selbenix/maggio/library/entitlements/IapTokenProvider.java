/*
 * Read-only: the interface offers no way to set the token.
 */
package fi.selbenix.maggio.library.entitlements;

/**
 * Gives the signed token of the verified in-app purchases, or null while none is verified.
 */
public interface IapTokenProvider {
    String getSignedToken();
}
