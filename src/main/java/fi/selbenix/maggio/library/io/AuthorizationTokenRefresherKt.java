/*
 * Holds two string constants: a key name and an endpoint URL that ends in an identifier= query
 * parameter waiting for a value.
 */
package fi.selbenix.maggio.library.io;

public final class AuthorizationTokenRefresherKt {
    public static final String REFRESHED_TOKEN_KEY = "refreshed_token";
    public static final String TOKEN_REFRESH_END_POINT_TEMPLATE = "https://api.example/auth/v1/refreshtoken?identifier=";
}
