/*
 * Exposes a single getter; nothing here stores the authorization.
 */
package fi.selbenix.maggio.library.entitlements;

/**
 * Gives the stored "Basic ..." authorization of the signed-in user, or null when there is none.
 */
public interface BasicAuthGateway {
    String getBasicAuth();
}
