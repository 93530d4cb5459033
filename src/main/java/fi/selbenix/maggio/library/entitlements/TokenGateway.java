/*
 * Provides a getter and a setter for one token string held by the implementation.
 */
package fi.selbenix.maggio.library.entitlements;

/**
 * Reads and stores the signed-in user's bearer token; null when signed out.
 */
public interface TokenGateway {
    String getToken();

    void setToken(String token);
}
